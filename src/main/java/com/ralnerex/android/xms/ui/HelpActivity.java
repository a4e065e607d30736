package com.ralnerex.android.xms.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.ui.base.ActionBarActivity;
import com.ralnerex.android.xms.ui.devinfo.DevInfoActivity;

/**
 * Help and about screen: version and terms. A left then right fling on the logo reveals the
 * button to the developer info.
 */
public class HelpActivity extends ActionBarActivity implements View.OnClickListener, View.OnTouchListener {
    View hiddenView;
    View hiddenTriggerView;
    private GestureDetector gestureDetector;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more);
        try {
            final String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.more_version)).setText(getString(R.string.more_version, versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // the version text keeps its layout value
        }
        ((TextView) findViewById(R.id.more_terms)).setMovementMethod(LinkMovementMethod.getInstance());
        hiddenView = findViewById(R.id.dev_info);
        hiddenTriggerView = findViewById(R.id.developer_tools_butotn);
        gestureDetector = new GestureDetector(this, new HelpFlingListener(this));
        final View logo = findViewById(R.id.logo);
        logo.setOnTouchListener(this);
        // Clickable, so the logo receives the whole fling.
        logo.setOnClickListener(this);
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public void onClick(final View view) {
        if (view == hiddenTriggerView) {
            startActivity(new Intent(this, DevInfoActivity.class));
        }
    }
}
