/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves: only the
 * members that the app calls. It renders nothing.
 */
package com.google.android.maps;

/**
 * No coordinate getters, unlike the add-on.
 */
public class GeoPoint {
	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}
}
