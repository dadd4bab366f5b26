/*
 * Stand-in for the Google Maps v1 add-on's MapView, which no registry here serves: a real view
 * that holds its overlays and controller. It draws no map tiles.
 */
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ZoomButtonsController;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	private final MapController controller = new MapController();
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private ZoomButtonsController zoomButtons;

	public MapView(Context context, AttributeSet attrs) {
		// Any Context works here; the Maps add-on throws unless the context is a MapActivity.
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public ZoomButtonsController getZoomButtonsController() {
		if (zoomButtons == null) {
			zoomButtons = new ZoomButtonsController(this);
		}
		return zoomButtons;
	}

	public GeoPoint getMapCenter() {
		return controller.getCenter();
	}

	public int getZoomLevel() {
		return controller.getZoom();
	}

	/** There are no map tiles to switch. */
	public void setSatellite(boolean on) {
	}

	public void setStreetView(boolean on) {
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}
}
