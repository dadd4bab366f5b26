/*
 * Stand-in for the Google Maps v1 add-on's MyLocationOverlay, which no registry here serves: it
 * keeps whether the compass and the location mark are on. It draws neither.
 */
package com.google.android.maps;

import android.content.Context;

public class MyLocationOverlay extends Overlay {

	private boolean compass;
	private boolean myLocation;

	public MyLocationOverlay(Context context, MapView mapView) {
	}

	public boolean enableCompass() {
		compass = true;
		return true;
	}

	public void disableCompass() {
		compass = false;
	}

	public boolean isCompassEnabled() {
		return compass;
	}

	public boolean enableMyLocation() {
		// True even with no location provider, unlike the add-on.
		myLocation = true;
		return true;
	}

	public void disableMyLocation() {
		myLocation = false;
	}

	public boolean isMyLocationEnabled() {
		return myLocation;
	}
}
