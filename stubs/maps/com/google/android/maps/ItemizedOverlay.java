// Stand-in for the Google Maps v1 add-on API, which no registry serves: an overlay of markers. It draws
// nothing and takes no touches, so populate() has nothing to prepare; onTap(index) is what a tap on an
// item would call.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	/**
	 * Ignores the marker, which the Maps API draws for each item.
	 */
	public ItemizedOverlay(Drawable defaultMarker) {
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
	}

	protected boolean onTap(int index) {
		return false;
	}
}
