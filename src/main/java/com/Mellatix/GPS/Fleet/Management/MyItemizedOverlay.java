/*
 * Keeps the map's markers in a list and serves them to the overlay base class, which reads them
 * back through size() and createItem(index). addOverlay calls populate() after each append so the
 * overlay picks up the new item, and a tap opens a dialog on the context given at construction.
 */
package com.Mellatix.GPS.Fleet.Management;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class MyItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private Context mContext;

	public MyItemizedOverlay(Drawable defaultMarker, Context context) {
		super(defaultMarker);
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

	// Shows the tapped marker's title and snippet.
	@Override
	protected boolean onTap(int index) {
		// An index outside 0 to size()-1 makes get throw rather than show a dialog.
		OverlayItem item = mOverlays.get(index);
		new AlertDialog.Builder(mContext).setTitle(item.getTitle())
				.setMessage(item.getSnippet()).setPositiveButton("OK", null)
				.show();
		return true;
	}
}
