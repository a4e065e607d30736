/*
 * Lists the widget descriptors passed to the constructor, each row showing name, description and
 * an icon from its icon URL. Row views are recycled through a WidgetDescriptorViewHolder kept in
 * the view's tag.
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
import com.ralnerex.sdk.model.WidgetDescriptor;

import java.util.List;

public final class WidgetDescriptorAdapter extends ArrayAdapter<WidgetDescriptor> {

    private final Context context;

    private final LayoutInflater inflater;

    public WidgetDescriptorAdapter(final Context context, final List<WidgetDescriptor> items) {
        super(context, 0, items);
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final View view;
        final WidgetDescriptorViewHolder holder;
        if (convertView == null) {
            // Inflating with a null parent means the root's layout_ attributes are not applied;
            // the holder is built only for new views.
            view = inflater.inflate(R.layout.xms_ui_search_widget_item, null);
            holder = new WidgetDescriptorViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.widget_icon);
            holder.nameView = (TextView) view.findViewById(R.id.widget_name);
            holder.descriptionView = (TextView) view.findViewById(R.id.widget_description);
            view.setTag(holder);
        } else {
            view = convertView;
            // A recycled view is expected to carry the WidgetDescriptorViewHolder set above.
            holder = (WidgetDescriptorViewHolder) view.getTag();
        }
        final WidgetDescriptor widgetDescriptor = getItem(position);
        holder.nameView.setText(widgetDescriptor.getName());
        holder.descriptionView.setText(widgetDescriptor.getDescription());
        ImageView icon = holder.icon;
        // The icon URL and the ImageView are handed to com.squareup.picasso.g.
        final String url = widgetDescriptor.getIconUrl();
        com.squareup.picasso.g.a(context).a(url).a(icon);
        return view;
    }
}
