/*
 * Shows the about screen: the app version, a terms text whose links are drawn without underline, a
 * support button that opens a web page, and a feedback button that opens an email draft filled
 * with device and user details. The logo also carries a hidden gesture: a right-to-left fling
 * followed within one second by a left-to-right fling makes the push control unregister. onResume
 * clears the recorded fling time, so both flings must happen within one visit to the screen.
 */
package com.ralnerex.android.xms.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.ConfigInfo;
import com.ralnerex.sdk.events2.UserUtils;
import com.ralnerex.util.Utilities;

public class MoreActivity extends Activity implements View.OnClickListener {
    /**
     * Fling thresholds: distance and vertical drift are in pixels, and speed is in pixels per
     * second.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    private Button supportButton;
    private Button feedbackButton;

    private GestureDetector gestureDetector;
    private EasterEggGestureDetector easterEggGestureDetector;
    private String versionName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more);

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo("com.ralnerex.android.xms", PackageManager.GET_META_DATA);
            versionName = pInfo.versionName;
            // Any environment other than live is appended in brackets, so the label reads
            // versionName [environment].
            if (!"live".equals(ConfigInfo.getProperty("ralnerex.environment.name"))) {
                versionName += " [" + ConfigInfo.getProperty("ralnerex.environment.name") + "]";
            }

            String version = getString(R.string.more_version, versionName);
            ((TextView) findViewById(R.id.more_version)).setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, versionName stays null and the version label keeps its
            // layout text.
            e.printStackTrace();
        }

        ActivityHelper.initTopbar(this, R.string.more);
        
        ((ImageView)findViewById(R.id.logo)).setImageDrawable(XmsControl.getInstance().getResources().getDrawable(R.drawable.logo_main));

        TextView tv = (TextView) findViewById(R.id.more_terms);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        // The link movement method is set first so the spans that processLinks installs respond to
        // taps.
        processLinks(tv);

        supportButton = (Button) findViewById(R.id.more_button_support);
        feedbackButton = (Button) findViewById(R.id.more_button_feedback);

        supportButton.setOnClickListener(this);
        feedbackButton.setOnClickListener(this);

        easterEggGestureDetector = new EasterEggGestureDetector();
        // The touch listener below feeds the logo's events to this detector, which records the
        // flings.
        gestureDetector = new GestureDetector(easterEggGestureDetector);
        findViewById(R.id.logo).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
        findViewById(R.id.logo).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        easterEggGestureDetector.resetSwipeTimes();
    }

    @Override
    public void onClick(View v) {
        if (v == supportButton) {
            Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://support.example/forums"));
            startActivity(viewIntent);
        } else if (v == feedbackButton) {
            ClientSession cs = XmsControl.getInstance().getClient().getSession();
            // The mailto URI is built by hand: spaces become %20 and %0A is a line break. The body
            // therefore ends with the phone model, OS version, language, user id and app version,
            // and each session value is passed through urlEncode.
            String uri = "mailto:android@support.example?subject=XMS%20for%20Android%20v"
                    + versionName.replaceAll(" ", "%20");
            uri += "&body=" + getString(R.string.more_describe_issues).replaceAll(" ", "%20");
            uri += "%0A%0A%0APhone%3A%20" + Utilities.urlEncode(cs.getProperty("e_phonemodel"));
            uri += "%0AOS%20Version%3A%20" + Utilities.urlEncode(cs.getProperty("e_phoneosversion"));
            uri += "%0ALanguage%3A%20" + Utilities.urlEncode(cs.getProperty("e_lang"));
            uri += "%0AUserID%3A%20" + Utilities.urlEncode(UserUtils.loadUserId());
            uri += "%0AXMS%20App%3A%20Android%20v" + versionName.replaceAll(" ", "%20");
            Intent viewIntent = new Intent("android.intent.action.SENDTO", Uri.parse(uri));
            startActivity(viewIntent);
        }
    }

    /**
     * Re-parses the view's text as HTML, with newlines turned into br tags so the line breaks
     * survive. Each URLSpan is then swapped for an underline-free one over the same start and end.
     */
    private void processLinks(TextView textView) {
        Spannable original = (Spannable) textView.getText();
        Spannable converted = (Spannable) Html.fromHtml(original.toString().replace("\n", "<br>"));

        URLSpan[] spans = converted.getSpans(0, converted.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = converted.getSpanStart(span);
            int end = converted.getSpanEnd(span);
            converted.removeSpan(span);
            URLSpan newSpan = new URLSpanNoUnderline(span.getURL());
            converted.setSpan(newSpan, start, end, 0);
        }
        textView.setText(converted);
    }

    /**
     * Keeps URLSpan's link behaviour but draws the link without underline, in the app's blue text
     * color.
     */
    private class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            ds.setColor(getResources().getColor(R.color.text_blue));
        }
    }

    private class EasterEggGestureDetector extends GestureDetector.SimpleOnGestureListener {
        /**
         * Time in milliseconds of the last right-to-left fling; 0 means none since the last reset.
         */
        private long lastRightToLeftSwipeTime;

        private void resetSwipeTimes() {
            lastRightToLeftSwipeTime = 0;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // A fling that drifts more than 250 px vertically counts as neither direction.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                    return false;
                }
                // right to left swipe
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    lastRightToLeftSwipeTime = System.currentTimeMillis();
                }
                // left to right swipe
                else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // Example: a right-to-left fling at time T followed by a left-to-right one at
                    // T plus 600 ms triggers the unregister, while one at T plus 1200 ms does not.
                    // In both cases the time is then reset, so each trigger needs a fresh
                    // right-to-left fling.
                    if (System.currentTimeMillis() - lastRightToLeftSwipeTime < 1000) {
                        if (XmsControl.getInstance().getPushControl() != null) {
                            XmsControl.getInstance().getPushControl().unregister(true);
                            Toast.makeText(MoreActivity.this, "Got it! Refreshing C2DM ID...", Toast.LENGTH_SHORT).show();
                        }
                    }
                    resetSwipeTimes();
                }
            } catch (Exception e) {
                // nothing
            }
            // Returning false leaves the event unconsumed, and any exception raised above is
            // dropped.
            return false;
        }
    }
}
