/*
 * Lists media messages grouped by month. Each row shows a month-and-year heading above a grid, and
 * getView builds a new RecentContactsAdapter for that month's messages, sizing the grid columns to
 * fill the screen width. recycleRows lets callers release the images in a row's grid cells through
 * RecentContactsAdapter.recycleImage.
 */
package com.ralnerex.android.xms.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.ralnerex.android.commons.ScreenUtils;
import com.ralnerex.android.xms.R;
import com.ralnerex.sdk.model.MediaChatMessage;

import java.text.DateFormatSymbols;
import java.util.List;

public final class MonthGroupAdapter extends BaseAdapter
{
	private final List<MonthGroup> months;
	private final LayoutInflater inflater;
	private final Activity activity;
	/**
	 * Month names in the default locale, created once and shared by all instances.
	 */
	private static DateFormatSymbols dateSymbols = new DateFormatSymbols();

	public MonthGroupAdapter(List<MonthGroup> months, final Activity activity)
	{
		this.months = months;
		this.activity = activity;
		this.inflater = (LayoutInflater) this.activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public final int getCount()
	{
		return this.months.size();
	}

	@Override
	public final Object getItem(final int position)
	{
		return this.months.get(position);
	}

	@Override
	public final long getItemId(final int position)
	{
		return 0;
	}

	@Override
	public final View getView(final int position, final View convertView, final ViewGroup parent)
	{
		MonthViewHolder holder;
		View row = convertView;

		if (row == null)
			row = this.inflater.inflate(R.layout.monthgroup, parent, false);

		if (row.getTag() != null)
			holder = (MonthViewHolder) row.getTag();
		else
		{
			holder = new MonthViewHolder();
			holder.titleView = (TextView) row.findViewById(R.id.monthHeading);
			holder.gridView = (GridView) row.findViewById(R.id.gridView);
			row.setTag(holder);
		}

		final MonthGroup month = (MonthGroup) this.getItem(position);

		final TextView title = holder.titleView;
		final int year = month.getYear();
		final int monthIndex = month.getMonth();
		// getMonth is used as a zero-based index, so 0 gives the first month name.
		title.setText(dateSymbols.getMonths()[monthIndex] + " " + String.valueOf(year));
		List<MediaChatMessage> items = month.getItems();

		int spacing = this.activity.getResources().getDimensionPixelSize(R.dimen.grid_spacing);
		final int paddings = ScreenUtils.getScreenSize(this.activity).x-(spacing*2);
		int extraSpacing = this.activity.getResources().getDimensionPixelSize(R.dimen.large_space_grid);
		final int spaceAndPadding = this.activity.getResources().getDimensionPixelSize(R.dimen.grid_item_width)+extraSpacing;
		// Each column takes one item width plus the extra gap, and the last column needs no
		// trailing gap, so that gap is added back once. For example, a width of 1080 with spacing
		// 16 gives 1048; an extra gap of 8 and an item width of 200 then give (1048+8)/208 = 5
		// columns.
		final int columns = (paddings+extraSpacing)/(spaceAndPadding);

		// The width left after the gaps between columns is shared out: (1048 - 40 + 8) / 5 = 203
		// pixels per column in the example.
		final int size = (paddings - (extraSpacing*columns) + extraSpacing)/columns;


		RecentContactsAdapter adapter = new RecentContactsAdapter(this.activity, size);
		for(MediaChatMessage item : items)
			adapter.add(item);


		holder.gridView.setColumnWidth(size);
		holder.gridView.setAdapter(adapter);
		return row;
	}

	public static void recycleRows(final View row)
	{
		MonthViewHolder holder = (MonthViewHolder)row.getTag();
		// Rows that were never bound have no holder and are skipped.
		if(holder != null)
		{
			final GridView grid = holder.gridView;
			final int count = grid.getChildCount();
			for (int i = 0; i < count; i++)
				RecentContactsAdapter.recycleImage(grid.getChildAt(i));
		}
	}
}
