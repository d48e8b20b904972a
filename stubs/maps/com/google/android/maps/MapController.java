/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves: only the
 * members that the app calls. It renders nothing.
 */
package com.google.android.maps;

public class MapController {
	public int setZoom(int zoomLevel) {
		// Unclamped, unlike the add-on's setZoom.
		return zoomLevel;
	}

	public void animateTo(GeoPoint point) {
	}
}
