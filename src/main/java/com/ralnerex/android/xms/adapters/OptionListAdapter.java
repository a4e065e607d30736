/*
 * Supplies rows for a list of chat options, each option being an R.id value added through
 * addOption. getCount and getItem read the options list in insertion order. getView inflates a row
 * or reuses a recycled one, sets its id to the option and fills its icon and label from a fixed
 * switch. The label is hidden in landscape orientation. Neither clear nor addOption calls
 * notifyDataSetChanged, so callers must do it after changing the list.
 */
package com.ralnerex.android.xms.adapters;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnerex.android.xms.R;

import java.util.ArrayList;
import java.util.List;

public final class OptionListAdapter extends BaseAdapter {
    /**
     * Option ids in display order; the position in this list is the row position.
     */
    private final List<Integer> options = new ArrayList<Integer>();
    private final Activity activity;

    public OptionListAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final int getCount() {
        return options.size();
    }

    public final void clear() {
        options.clear();
    }

    public final void addOption(int option) {
        options.add(option);
    }

    @Override
    public final Object getItem(int position) {
        return options.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Ids are positions, so an id changes if options before it are added or cleared.
        return position;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        Integer option = (Integer) getItem(position);

        if (view == null) {
            // Inflated only when no recycled view is given; a reused view keeps its old children,
            // which are refreshed below.
            view = View.inflate(activity, 2130903072, null);
        }

        // The row view's id becomes the option id, so a click listener can tell which option was
        // chosen from the view alone.
        view.setId(option);
        ImageView iconView = (ImageView) view.findViewById(R.id.dialog_option_item_icon);
        TextView labelView = (TextView) view.findViewById(R.id.dialog_option_item_label);

        // Set on every call, because a recycled view may carry the visibility from the other
        // orientation.
        boolean landscape = activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        if (landscape) {
            labelView.setVisibility(View.GONE);
        } else {
            labelView.setVisibility(View.VISIBLE);
        }

        switch (option) {
            case R.id.chat_optionid_picture:
                iconView.setImageResource(2130837673);
                labelView.setText(2131165465);
                break;

            // All three capture options share one icon and one label.
            case R.id.chat_optionid_picturevideotake:
            case R.id.chat_optionid_picturetake:
            case R.id.chat_optionid_videotake:
                iconView.setImageResource(2130837665);
                labelView.setText(2131165820);
                break;

            case R.id.chat_optionid_video:
                iconView.setImageResource(2130837677);
                labelView.setText(2131165466);
                break;

            case R.id.chat_optionid_location:
                iconView.setImageResource(2130837669);
                labelView.setText(2131165685);
                break;

            case R.id.chat_optionid_contact:
                iconView.setImageResource(2130837681);
                labelView.setText(2131165726);
                break;

            case R.id.chat_optionid_groupchat_invite:
                iconView.setImageResource(2130837661);
                labelView.setText(2131165821);
                break;

            // Any id not listed here fails when its row is drawn, not when it is added, so
            // addOption must only receive these ids.
            default:
                throw new IllegalArgumentException("Unknown option");
        }

        return view;
    }
}
