// Stand-in for Google Play services (stubs/gms): not the real library, only the members the app calls.
// It sits on the device's LocationManager, GPS provider.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient implements GooglePlayServicesClient {
	final LocationManager manager;
	final ConnectionCallbacks callbacks;
	boolean connected;
	Location last;
	android.location.LocationListener forward;

	/**
	 * The failure listener is ignored, so no connection failure is ever reported.
	 */
	public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failed) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.callbacks = callbacks;
	}

	public void connect() {
		// Unlike Play services, which connects asynchronously, this stub calls onConnected at once
		// with a null bundle.
		connected = true;
		callbacks.onConnected(null);
	}

	public void disconnect() {
		if (forward != null) manager.removeUpdates(forward);
		forward = null;
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public Location getLastLocation() {
		return last != null ? last : manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}

	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		if (forward != null) manager.removeUpdates(forward);
		forward = new android.location.LocationListener() {
			public void onLocationChanged(Location location) {
				last = location;
				listener.onLocationChanged(location);
			}
			public void onStatusChanged(String provider, int status, Bundle extras) {}
			public void onProviderEnabled(String provider) {}
			public void onProviderDisabled(String provider) {}
		};
		manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0, forward, Looper.getMainLooper());
	}
}
