/*
 * Shows a dialog list in which each row is a text label with an optional icon on its left. Items
 * live in the adapter's own IconLabelItem list, which getCount and getView read, rather than in
 * the ArrayAdapter's string list. addItem and addItems append to that list, and getView reuses
 * rows through a holder kept in the view tag.
 */
package com.ralnerex.android.xms.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public final class IconLabelAdapter extends ArrayAdapter<String>
{
	private final LayoutInflater inflater;
	private final ArrayList<IconLabelItem> items;

	public IconLabelAdapter(final Context context)
	{
		super(context, android.R.layout.select_dialog_item);
		this.items = new ArrayList<IconLabelItem>();
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public final int getCount()
	{
		return this.items.size();
	}

	public final void addItem(final String text, final int resId)
	{
		final IconLabelItem item = new IconLabelItem(this);
		item.label = text;
		item.iconRes = resId;
		this.items.add(item);
	}

	final public void addItems(final String[] strings, final TypedArray icons)
	{
		for (int index = 0; index < strings.length; index++)
		{
			// An icon id of 0 is used when there are no icons or fewer icons than strings; with 0,
			// the label is shown without a drawable.
			final int icon = (icons != null && index < icons.length()) ? icons.getResourceId(index, 0) : 0;
			this.addItem(strings[index], icon);
		}
	}

	@Override
	public final View getView(final int position, final View convertView, final ViewGroup parent)
	{
		View row = convertView;
		IconLabelViewHolder holder;
		if (row == null)
		{
			//xml layout only used for text view inflation
			row = this.inflater.inflate(android.R.layout.select_dialog_item, null);
			holder = new IconLabelViewHolder(this);
			holder.labelView = (TextView) row.findViewById(android.R.id.text1);
			// Leaves a 10 pixel gap between the icon and the label text.
			holder.labelView.setCompoundDrawablePadding(10);
			row.setTag(holder);
		}
		else
		{
			holder = (IconLabelViewHolder) row.getTag();
		}

		final IconLabelItem item = this.items.get(position);

		holder.labelView.setText(item.label);
		holder.labelView.setCompoundDrawablesWithIntrinsicBounds(item.iconRes, 0, 0, 0);

		return row;
	}
}
