/*
 * Stand-in for the Google Maps v1 add-on's Overlay, which no registry here serves: something a
 * MapView shows over its map.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}
