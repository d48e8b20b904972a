/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves: only the
 * members that the app calls. It renders nothing.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/**
 * A list of pins sharing one marker. Subclasses hand out their items through size and createItem;
 * the real map calls onTap(index) when a pin is touched.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	public ItemizedOverlay(Drawable defaultMarker) {
	}

	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth(), h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Empty here, so createItem is never called; the add-on's populate reads size() items through
	 * createItem.
	 */
	protected final void populate() {
	}

	protected boolean onTap(int index) {
		return false;
	}
}
