/*
 * Stand-in for the Google Maps v1 add-on's MapController, which no registry here serves: it keeps
 * the centre and zoom that the app sets, for its MapView to read back. It moves no real map.
 */
package com.google.android.maps;

public class MapController {

	private GeoPoint center;
	private int zoom = 1;

	public int setZoom(int zoomLevel) {
		// Unclamped here; Maps v1 keeps the zoom within 1 to 21.
		zoom = zoomLevel;
		return zoom;
	}

	public void animateTo(GeoPoint point) {
		center = point;
	}

	GeoPoint getCenter() {
		return center;
	}

	int getZoom() {
		return zoom;
	}
}
