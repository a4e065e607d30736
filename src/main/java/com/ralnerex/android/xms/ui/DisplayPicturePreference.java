/*
 * A preference row that shows its title, its summary and the user's current picture from the data
 * manager in a custom layout. It also records a last-modified timestamp under its key. Every
 * constructor stores the context and sets the row layout. setLastModifiedDate writes the time to
 * the default shared preferences and then notifies the change listener.
 */
package com.ralnerex.android.xms.ui;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.R;

public class DisplayPicturePreference extends Preference {

    /**
     * Kept so setLastModifiedDate can reach the default shared preferences after construction.
     */
    private final Context context;

    public DisplayPicturePreference(Context context) {
        super(context);
        this.context = context;
        init();
    }


    public DisplayPicturePreference(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        this.context = context;
        init();
    }

    public DisplayPicturePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    private void init() {
        setLayoutResource(R.layout.diplay_picture_settings_row);
    }

    @Override
    protected void onBindView(View view) {
        // The bitmap is read from the data manager each time the row is bound, so rebinding picks
        // up a changed picture.
        super.onBindView(view);
        ((TextView)view.findViewById(R.id.setting_edit_display_pic_txt)).setText(getTitle());
        ((TextView)view.findViewById(R.id.setting_edit_display_pic_sum)).setText(getSummary());
        ((ImageView)view.findViewById(R.id.setting_edit_display_pic_img)).setImageBitmap(XmsControl.getInstance().getDataManager().getMyPicture());
    }

    @Override
    public boolean callChangeListener(Object newValue) {
        return super.callChangeListener(newValue);
    }

    public void setLastModifiedDate(long currentTimeMillis) {
        // The stored value is read from the clock when this method runs. commit writes it
        // synchronously before the change listener receives the same long.
        final long newModifiedDate = System.currentTimeMillis();
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putLong(getKey(), newModifiedDate)
                .commit();
        callChangeListener(newModifiedDate);
    }

}
