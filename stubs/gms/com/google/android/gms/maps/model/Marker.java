// Stand-in for Google Play services (stubs/gms): not the real library, only the members the app calls.
package com.google.android.gms.maps.model;

public class Marker {
	final LatLng position;
	final String snippet;
	boolean visible = true;

	public Marker(MarkerOptions options) {
		position = options.position;
		snippet = options.snippet;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}
}
