// Stand-in for Google Play services (stubs/gms): not the real library, only the members the app calls.
package com.google.android.gms.common;

public class ConnectionResult {
}
