// Stand-in for Google Play services (stubs/gms): not the real library, only the members the app calls.
package com.google.android.gms.maps.model;

import java.util.Collection;

public class Polyline {
	final Collection<Polyline> owner;

	public Polyline(PolylineOptions options, Collection<Polyline> owner) {
		this.owner = owner;
	}

	public void remove() {
		owner.remove(this);
	}
}
