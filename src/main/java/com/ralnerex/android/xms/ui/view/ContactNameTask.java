/*
 * Loads the stored user name off the UI thread and shows it in a text view with an icon in front
 * of it. When no name is available, it shows a status message and hides that view instead. The
 * String returned by doInBackground is handed by AsyncTask to onPostExecute, which runs on the UI
 * thread.
 */
package com.ralnerex.android.xms.ui.view;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.ralnerex.android.xms.XmsControl;

final class ContactNameTask extends AsyncTask {
    final ImportContactView importView;
    final TextView nameView;

    ContactNameTask(ImportContactView importView, TextView nameView) {
        super();
        this.importView = importView;
        this.nameView = nameView;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        String result = null;
        XmsControl control = importView.getControl();
        if (control != null) {
            String name = control.getStorage().getUserName();
            if (name != null) {
                // The leading "F" is a placeholder character that the ImageSpan in onPostExecute
                // replaces with the icon.
                result = "F " + name;
            }
        }
        return result;
    }

    @Override
    protected final void onPostExecute(Object name) {
        if (name != null) {
            SpannableString ss = new SpannableString((String) name);
            Drawable icon = importView.getResources().getDrawable(2130837951);
            // An ImageSpan draws its drawable within the drawable's bounds, so they are set to its
            // intrinsic size before the span is attached.
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            ss.setSpan(new ImageSpan(icon, 1), 0, 1, 18);
            nameView.setText(ss);
            nameView.setVisibility(View.VISIBLE);
        } else {
            importView.statusView.setText(2131165418);
            nameView.setVisibility(View.GONE);
        }
    }
}
