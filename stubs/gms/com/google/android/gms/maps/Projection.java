// Stand-in for Google Play services (stubs/gms): not the real library, only the members the app calls.
// Web Mercator with 256 px tiles at the camera's zoom, the camera target at the view's centre, turned by the bearing.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class Projection {
	final double scale, cx, cy, cos, sin, width, height;

	Projection(CameraPosition camera, View view) {
		scale = 256 * Math.pow(2, camera.zoom);
		cx = worldX(camera.target.longitude);
		cy = worldY(camera.target.latitude);
		double b = Math.toRadians(camera.bearing);
		cos = Math.cos(b);
		sin = Math.sin(b);
		width = view != null ? view.getWidth() : 0;
		height = view != null ? view.getHeight() : 0;
	}

	double worldX(double longitude) {
		return (longitude + 180) / 360 * scale;
	}

	double worldY(double latitude) {
		double s = Math.sin(Math.toRadians(latitude));
		return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * scale;
	}

	public Point toScreenLocation(LatLng location) {
		double dx = worldX(location.longitude) - cx;
		double dy = worldY(location.latitude) - cy;
		return new Point((int) Math.round(width / 2 + dx * cos + dy * sin), (int) Math.round(height / 2 - dx * sin + dy * cos));
	}

	LatLng fromScreenLocation(float x, float y) {
		double sx = x - width / 2, sy = y - height / 2;
		double wx = cx + sx * cos - sy * sin;
		double wy = cy + sx * sin + sy * cos;
		double longitude = wx / scale * 360 - 180;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / scale))));
		return new LatLng(latitude, longitude);
	}
}
