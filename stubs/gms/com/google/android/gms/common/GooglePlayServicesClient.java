// Stand-in for Google Play services (stubs/gms): not the real library, only the members the app calls.
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {
	void connect();
	void disconnect();
	boolean isConnected();

	interface ConnectionCallbacks {
		void onConnected(Bundle bundle);
		void onDisconnected();
	}

	interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
