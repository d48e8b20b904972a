/*
 * Keeps map pins in a list that backs the Google Maps overlay. addOverlay appends a pin and calls
 * populate, after which the base class reads the pins back through size and createItem. A tap on a
 * pin opens an alert with its title and snippet.
 */
package com.welteria.nhs;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * The pins of one kind on the pharmacy map. A tap on a pin shows its title and snippet.
 */
public class ItemizedOverlay extends com.google.android.maps.ItemizedOverlay<OverlayItem> {
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private Context mContext;

	public ItemizedOverlay(Drawable defaultMarker, Context context) {
		// boundCenterBottom anchors each marker at the bottom centre of its image, so the tip of
		// the pin sits on the point.
		super(boundCenterBottom(defaultMarker));
		mContext = context;
	}

	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	@Override
	protected boolean onTap(int index) {
		OverlayItem item = mOverlays.get(index);
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		dialog.setTitle(item.getTitle());
		dialog.setMessage(item.getSnippet());
		dialog.show();
		return true;
	}
}
