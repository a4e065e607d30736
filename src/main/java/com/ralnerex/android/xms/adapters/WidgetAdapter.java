/*
 * Lists widgets, each row showing its name as title, its description as subtitle, and an icon from
 * its icon URL; row views are recycled through a WidgetViewHolder kept in the view's tag.
 */
package com.ralnerex.android.xms.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnerex.android.xms.R;
import com.ralnerex.sdk.model.Widget;

public final class WidgetAdapter extends ArrayAdapter<Widget> {

    private final Context context;

    private final LayoutInflater inflater;

    public WidgetAdapter(final Context context) {
        super(context, 0);
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final View view;
        final WidgetViewHolder holder;
        if (convertView == null) {
            // Inflating with a null parent means the root's layout_ attributes are not applied;
            // the holder is built only for new views.
            view = inflater.inflate(R.layout.widget_list_item, null);
            holder = new WidgetViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.widget_list_item_icon);
            holder.subtitleView = (TextView) view.findViewById(R.id.widget_list_item_subtitle);
            holder.titleView = (TextView) view.findViewById(R.id.widget_list_item_title);
            view.setTag(holder);
        } else {
            view = convertView;
            // A recycled view is expected to carry the WidgetViewHolder set above.
            holder = (WidgetViewHolder) view.getTag();
        }
        final Widget widget = getItem(position);
        holder.titleView.setText(widget.getName());
        holder.subtitleView.setText(widget.getDescription());
        ImageView icon = holder.icon;
        // The icon URL and the ImageView are handed to com.squareup.picasso.g.
        final String url = widget.getIconUrl();
        com.squareup.picasso.g.a(context).a(url).a(icon);
        return view;
    }
}
