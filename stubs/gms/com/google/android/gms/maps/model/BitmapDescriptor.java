// Stand-in for Google Play services (stubs/gms): not the real library, only the members the app calls.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptor {
	final String asset;
	final Bitmap bitmap;

	BitmapDescriptor(String asset, Bitmap bitmap) {
		this.asset = asset;
		this.bitmap = bitmap;
	}
}
