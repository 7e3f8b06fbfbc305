// Stand-in for Google Play services (stubs/gms): not the real library, only the members the app calls.
// It keeps the camera, markers, polylines, UI settings and listeners; its view is the MapFragment's.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0);
	final List<Marker> markers = new ArrayList<Marker>();
	final List<Polyline> polylines = new ArrayList<Polyline>();
	final UiSettings uiSettings = new UiSettings();
	OnCameraChangeListener cameraChangeListener;
	OnMapClickListener mapClickListener;
	OnMapLongClickListener mapLongClickListener;
	OnMarkerClickListener markerClickListener;
	boolean myLocationEnabled;
	View view;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();
		void onCancel();
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.position;
		if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
	}

	public void animateCamera(CameraUpdate update) {
		animateCamera(update, null);
	}

	/**
	 * Unlike the Google Maps class, which animates over time, this stub jumps at once and calls
	 * onFinish before returning, and it never calls onCancel.
	 */
	public void animateCamera(CameraUpdate update, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) callback.onFinish();
	}

	public Projection getProjection() {
		return new Projection(camera, view);
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	/**
	 * Padding is ignored here, while the real map shifts its controls and camera centre by it.
	 */
	public void setPadding(int left, int top, int right, int bottom) {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options, polylines);
		polylines.add(polyline);
		return polyline;
	}

	public void clear() {
		markers.clear();
		polylines.clear();
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		mapLongClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	// 画面のタップ: 24 px 以内に見えているマーカーがあればマーカーのクリック、なければ地図のクリック
	void tap(float x, float y) {
		Projection projection = getProjection();
		for (Marker marker : new ArrayList<Marker>(markers)) {
			Point p = projection.toScreenLocation(marker.getPosition());
			if (marker.isVisible() && Math.hypot(p.x - x, p.y - y) <= 24) {
				// The listener's return value is ignored, so no default marker behaviour such as
				// an info window follows.
				if (markerClickListener != null) markerClickListener.onMarkerClick(marker);
				return;
			}
		}
		if (mapClickListener != null) mapClickListener.onMapClick(projection.fromScreenLocation(x, y));
	}

	void longPress(float x, float y) {
		if (mapLongClickListener != null) mapLongClickListener.onMapLongClick(getProjection().fromScreenLocation(x, y));
	}
}
