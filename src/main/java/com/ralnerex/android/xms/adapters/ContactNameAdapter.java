/*
 * Shows ContactItem entries in a spinner-style list: the closed view is a single name row, and
 * drop-down rows show the name with the network below it. Drop-down rows are reused through a
 * DropDownViewHolder kept in the view tag, while the closed view is inflated fresh on every call.
 */
package com.ralnerex.android.xms.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.helpers.ContactItem;

import java.util.List;

public final class ContactNameAdapter extends ArrayAdapter<ContactItem>
{
	public ContactNameAdapter(final Context context, final int textViewResourceId, final List<ContactItem> users)
	{
		super(context, textViewResourceId, users);
	}

	@Override
	public final View getView(final int position, final View convertView, final ViewGroup parent)
	{
		final LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final View row = inflater.inflate(R.layout.contactnamerow, parent, false);
		final TextView name = (TextView) row.findViewById(R.id.contactName);
		name.setText(this.getItem(position).getName());

		return row;
	}

	@Override
	public final View getDropDownView(final int position, final View convertView, final ViewGroup parent)
	{
		DropDownViewHolder holder;
		View row = convertView;
		// A null convertView means there is no row to recycle, so one is inflated and its two text
		// views are cached in the tag, which lets later calls skip findViewById.
		if (row == null)
		{
			final LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.contactselectiondropdown, parent, false);
			holder = new DropDownViewHolder();
			holder.titleView = (TextView) row.findViewById(R.id.contactName);
			holder.subtitleView = (TextView) row.findViewById(R.id.network);
			row.setTag(holder);
		}
		else
		{
			// A recycled row carries the holder that was set when this method first inflated it.
			holder = (DropDownViewHolder) row.getTag();
		}

		final ContactItem item = this.getItem(position);
		holder.titleView.setText(item.getName());
		holder.subtitleView.setText(item.getNetwork());

		return row;
	}
}
