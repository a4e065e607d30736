/*
 * Grid adapter that shows each stamp of the fragment's current category as an image button. Count,
 * items and images are read from the category on every call rather than cached, and each button's
 * click listener returns the chosen stamp.
 */
package com.ralnerex.android.xms.ui.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.ralnerex.android.commons.ScreenUtils;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.ui.SelectStampActivity;

final class StampGridAdapter extends BaseAdapter {
    final StampFragment fragment;

    StampGridAdapter(StampFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final int getCount() {
        return fragment.getCategory().getStampIds().length;
    }

    @Override
    public final Object getItem(int position) {
        // Returns the stamp's resource id, the same value drawn on the button.
        return fragment.getCategory().getStampIds()[position];
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {
        final ImageButton button;

        // New buttons get the background, centering, 15dp padding and 90dp minimum height once;
        // recycled views already carry them and are reused as they are.
        if (convertView == null) {
            button = new ImageButton(fragment.getActivity());
            button.setBackgroundResource(R.drawable.image_button_background);
            button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            final int padding = ScreenUtils.dpToPx(fragment.getActivity(), 15);
            button.setPadding(padding, padding, padding, padding);
            final int minimumHeight = ScreenUtils.dpToPx(fragment.getActivity(), 90);
            button.setMinimumHeight(minimumHeight);
        } else {
            button = (ImageButton) convertView;
        }

        final SelectStampActivity.StampCategory category = fragment.getCategory();
        button.setImageResource(category.getStampIds()[position]);
        // A fresh listener is set on every bind because a recycled button would otherwise keep the
        // position it showed before.
        button.setOnClickListener(new StampClickListener(this, category, position));
        return button;
    }
}
