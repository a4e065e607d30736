/*
 * Pages the smiley and sticker picker of a chat activity. Page 0 is always the smiley grid; when
 * stickers are shown, an optional page of recent stickers follows, then one page per sticker
 * bundle. instantiateItem asks the StickerPageFactory for each page and tags it with a
 * StickerPageTag, and getItemPosition compares that tag with the current recent-stickers state, so
 * a notifyDataSetChanged rebuilds pages that were built before the recent page appeared or
 * disappeared. loadIcon supplies the tab icons using the same page numbering, and setPrimaryItem
 * records the page on screen.
 */
package com.ralnerex.android.xms.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.helpers.ImageViewTarget;
import com.ralnerex.android.xms.helpers.PicassoFactory;
import com.ralnerex.android.xms.ui.ChatActivity;
import com.ralnerex.android.xms.ui.view.iconpageidicator.IconPageAdapter;
import com.ralnerex.sdk.model.Sticker;
import com.ralnerex.sdk.model.StickersBundle;
import com.ralnerex.util.Log2;

import java.util.ArrayList;
import java.util.List;

public class StickerPagerAdapter extends PagerAdapter implements IconPageAdapter
{
	private final ArrayList<StickersBundle> bundles = new ArrayList<StickersBundle>();
	private final ArrayList<Sticker> recentStickers = new ArrayList<Sticker>();
	final ChatActivity activity;
	private boolean showStickers;
	private boolean hasRecent = false;
	private final StickerPageFactory pageFactory;
	private View recentGrid;
	private GridView currentGrid;
	private int currentPosition = 0;

	public StickerPagerAdapter(final ChatActivity activity, final boolean showStickers)
	{
		this.activity = activity;
		this.showStickers = showStickers;
		this.pageFactory = new StickerPageFactory(this);
	}

	/**
	 * Replaces the bundles without notifying the pager, so the change shows only after a later
	 * notifyDataSetChanged.
	 */
	public final void setBundles(final List<StickersBundle> bundles)
	{
		this.bundles.clear();
		this.bundles.addAll(bundles);
	}

	public final void setShowStickers(final boolean showStickers)
	{
		this.showStickers = showStickers;
		notifyDataSetChanged();
	}

	/**
	 * Refreshes the views of an existing recent grid in place; the page count and layout are
	 * updated only on the next notifyDataSetChanged.
	 */
	public final void setRecentStickers(final List<Sticker> stickers)
	{
		if(false==hasRecent && recentStickers.size()>0)
			hasRecent = true;
		this.recentStickers.clear();

		if(stickers!=null)
			this.recentStickers.addAll(stickers);

		if(recentGrid != null && recentGrid instanceof GridView)
			((GridView)recentGrid).invalidateViews();

	}

	@Override
	public Object instantiateItem(final ViewGroup pager, final int position)
	{
		final View page;
		if (position == 0)
			page = pageFactory.createSmileyPage();
		else if(position == 1 && this.hasRecentStickers())
		{
			page = pageFactory.createStickerPage(this.recentStickers);
			recentGrid = page;
		}
		else
		{
			// Bundle pages start after the smiley page and, if present, the recent page: with
			// recent stickers, position 3 shows bundle 1, and without them it shows bundle 2.
			final int offset = this.hasRecentStickers() ? 2 : 1;
			final StickersBundle bundle = this.bundles.get(position - offset);
			final ArrayList<Sticker> list = new ArrayList<Sticker>(bundle.getStickers());
			page = pageFactory.createStickerPage(list);
		}
		page.setTag(new StickerPageTag(position, this.hasRecentStickers()));
		pager.addView(page);
		return page;
	}

	@Override
	public void destroyItem(final ViewGroup container, int position, final Object item)
	{
		if (container != null)
			container.removeView((View) item);
	}

	@Override
	public int getItemPosition(final Object item)
	{
		GridView view = (GridView)item;
		if(view==null)
			return POSITION_NONE;
		else
		{
			final StickerPageTag tag = (StickerPageTag)view.getTag();
			if(null == tag)
				return POSITION_NONE;

			// A page built with the same recent-page state keeps its position; otherwise
			// POSITION_NONE makes the pager destroy and recreate it.
			return tag.isHeader() == this.hasRecentStickers() ? POSITION_UNCHANGED : POSITION_NONE;
		}
	}

	@Override
	public void setPrimaryItem(final ViewGroup container, final int position, final Object object)
	{
		// Records the page now on screen, which getCurrentGrid and getCurrentPosition return.
		currentGrid = (GridView)object;
		currentPosition = position;
	}

	@Override
	public int getCount()
	{
		// For example, with stickers shown, recent stickers present and 3 bundles, there are 2 + 3
		// = 5 pages; with stickers hidden there is only the smiley page.
		int result = 1;
		if (showStickers)
		{
			if (hasRecentStickers())
				result = 2;
			result += this.bundles.size();
		}
		return result;
	}

	@Override
	public boolean isViewFromObject(final View view, final Object object)
	{
		return view == object;
	}

	public final boolean hasRecentStickers()
	{
		return this.recentStickers != null && !this.recentStickers.isEmpty();
	}

	@Override
	public final void loadIcon(final Context context, final int position, final ImageView imageView)
	{
		// The numbering matches instantiateItem. Position 0, the smiley tab, gets zero-size layout
		// params. Position 1 shows the recent icon when recent stickers exist. Later positions
		// load their bundle's icon from its URL, with a placeholder shown while loading.
		int offset = 1;
		if (this.hasRecentStickers())
			offset = 2;
		if (position >= offset)
		{
			final String uuid = this.bundles.get(position - offset).getUuid();
			final String url = XmsControl.getInstance().getStatusControl().getBundleUrl(uuid);
			Log2.debug("PICASSO", "REQUESTING IMAGE LOAD " + url + " TO: " + imageView.toString());
			PicassoFactory.getPicasso(context)
			.load(url)
			.placeholder(R.drawable.smiley_circle)
			.into(new ImageViewTarget(imageView, StickerPagerAdapter.class, false));
		}
		else if (this.hasRecentStickers() && position == 1)
			imageView.setImageResource(R.drawable.recentstickers);
		else
			imageView.setLayoutParams(new FrameLayout.LayoutParams(0, 0, Gravity.LEFT));

	}

	public final GridView getCurrentGrid()
	{
		return currentGrid;
	}

	public final int getCurrentPosition()
	{
		return currentPosition;
	}
}
