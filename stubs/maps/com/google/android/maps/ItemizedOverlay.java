// Stand-in for the Google Maps v1 add-on API, which no registry serves: an overlay of markers. It draws
// nothing, so populate() has nothing to prepare; a tap on an item calls onTap with its index.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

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
