// Stand-in for Google Play services (stubs/gms): not the real library, only the members the app calls.
// It shows a plain view: a tap or a long press on it drives the map, as on a phone.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
	GoogleMap map;

	public GoogleMap getMap() {
		if (map == null) map = new GoogleMap();
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(getActivity()) {
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout())
						getMap().longPress(event.getX(), event.getY());
					else
						getMap().tap(event.getX(), event.getY());
				}
				return true;
			}
		};
		getMap().view = view;
		return view;
	}
}
