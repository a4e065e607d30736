/*
 * Builds the pages for StickerPagerAdapter from its chat activity: a grid of smileys with the
 * activity as the smiley listener, or a grid of given stickers. Both methods return the GridView
 * itself, which the pager adapter later casts its page objects to.
 */
package com.ralnerex.android.xms.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;

import com.ralnerex.android.xms.R;
import com.ralnerex.sdk.model.Sticker;

import java.util.ArrayList;

final class StickerPageFactory
{
	final StickerPagerAdapter owner;
	private final LayoutInflater inflater;

	StickerPageFactory(final StickerPagerAdapter owner)
	{
		this.owner = owner;
		this.inflater = owner.activity.getLayoutInflater();
	}

	public final View createSmileyPage()
	{
		final SmileyGridAdapter adapter = new SmileyGridAdapter(this.owner.activity, this.owner.activity);
		final GridView smileys = (GridView) inflater.inflate(R.layout.smileyadapterlayout, null, false);
		if (smileys != null)
			smileys.setAdapter(adapter);
		return smileys;
	}

	public final View createStickerPage(final ArrayList<Sticker> stickers)
	{
		final StickerAdapter adapter = new StickerAdapter(this.owner.activity, this.owner.activity, stickers);
		final View root = inflater.inflate(R.layout.stickergridcontainer, null, false);
		GridView gridView = null;
		if (root != null)
		{
			gridView = (GridView) root.findViewById(R.id.stickergrid);
			gridView.setAdapter(adapter);
		}
		// Returns the inner grid rather than the inflated container, or null if inflation returned
		// null.
		return gridView;
	}
}
