/*
 * Shows every smiley from SmileyManager as an image cell in a grid and reports the code of a
 * tapped smiley to the listener. loadSmileys runs once in the constructor, filling an array of
 * drawable ids in code order and a map from each id back to its code. getView tags each cell with
 * its id, and onClick maps the tag back to the code.
 */
package com.ralnerex.android.xms.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.smiley.SmileyManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SmileyGridAdapter extends BaseAdapter implements View.OnClickListener
{
	private Integer[] smileyIds;
	private Map<Integer, String> smileyNames;
	private Context context;
	private SmileyManager repository;
	private final SmileySelectionListener listener;

	public SmileyGridAdapter(final Context context, final SmileySelectionListener listener)
	{
		this.smileyNames = new LinkedHashMap<Integer, String>();
		this.listener = listener;
		this.context = context;
		this.repository = SmileyManager.getInstance(context);
		this.loadSmileys();
	}

	private void loadSmileys()
	{
		final List<String> codes = repository.getCodes();
		final Map<String, Integer> codeToResId = repository.getCodeToResId();

		this.smileyIds = new Integer[codes.size()];

		for (int i = 0; i < codes.size(); i++)
		{
			final String code = codes.get(i);
			final Integer resId = codeToResId.get(code);
			// If two codes share a drawable id, the array keeps both entries but the map keeps
			// only the later code, so both cells report that code.
			this.smileyNames.put(resId, code);
			this.smileyIds[i] = resId;
		}
	}

	@Override
	public final int getCount()
	{
		return this.smileyIds.length;
	}

	@Override
	public final Object getItem(int position)
	{
		// Positions at or past the end return null and are disabled; getView draws them as the
		// back smiley with no tag.
		return position < this.smileyIds.length ? this.smileyNames.get(this.smileyIds[position]) : null;
	}

	@Override
	public final boolean isEnabled(int position)
	{
		return position < this.smileyIds.length;
	}

	@Override
	public final long getItemId(int position)
	{
		return position;
	}

	@Override
	public final View getView(final int position, final View convertView, final ViewGroup parent)
	{
		ImageView smiley;

		if (convertView == null)
		{
			smiley = new ImageView(this.context);
			smiley.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		else
		{
			smiley = (ImageView) convertView;
		}
		if (position < this.smileyIds.length)
		{
			smiley.setImageResource(this.smileyIds[position]);
			smiley.setTag(this.smileyIds[position]);
		}
		else
		{
			smiley.setImageResource(R.drawable.back_smiley);
			smiley.setTag(null);
		}
		smiley.setOnClickListener(this);
		return smiley;
	}

	@Override
	public final void onClick(final View view)
	{
		if (this.listener == null || view == null)
			return;

		final Object tag = view.getTag();
		// Untagged cells, such as the back smiley, produce no selection.
		if (tag != null)
		{
			final String code = this.smileyNames.get(tag);
			if (code != null)
				this.listener.onSmileySelected(code);
		}
	}
}
