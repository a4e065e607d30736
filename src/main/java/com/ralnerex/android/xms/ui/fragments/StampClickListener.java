/*
 * Returns the clicked stamp to the caller. Its id, category and, when present, font name are put
 * on the activity's own intent, which is set as the OK result before the activity finishes.
 */
package com.ralnerex.android.xms.ui.fragments;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.ralnerex.android.xms.ui.SelectStampActivity;

final class StampClickListener implements View.OnClickListener {
    final StampGridAdapter adapter;
    final SelectStampActivity.StampCategory category;
    final int position;

    StampClickListener(StampGridAdapter adapter, SelectStampActivity.StampCategory category, int position) {
        this.adapter = adapter;
        this.category = category;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {
        final Intent intent = adapter.fragment.getActivity().getIntent();
        intent.putExtra("STAMP_ID", category.getStampIds()[position]);
        intent.putExtra("stampCategory", category);
        // Font names are optional per category; when present, the array must hold an entry for
        // every stamp position.
        if (adapter.fragment.getCategory().getFontNames() != null) {
            intent.putExtra("FONT_NAME", category.getFontNames()[position]);
        }
        adapter.fragment.getActivity().setResult(FragmentActivity.RESULT_OK, intent);
        adapter.fragment.getActivity().finish();
    }
}
