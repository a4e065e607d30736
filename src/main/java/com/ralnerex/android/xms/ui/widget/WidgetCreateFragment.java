/*
 * Hosts the web page that creates a new widget for a group and drives the creation request. On
 * activity creation a random request id becomes widgetId and goes into the page URL along with the
 * group and user ids. When the page calls back with a title and description, createWidget shows
 * the loading state, arms a 20-second timeout and sends the request under that id. Failures arrive
 * through WidgetCreateListener. Success is detected when a pending chat message carries a widget
 * of the descriptor's type with the current widgetId, which finishes the activity with RESULT_OK;
 * both listeners are registered only between onResume and onPause.
 */
package com.ralnerex.android.xms.ui.widget;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.ralnerex.android.xms.FlurryLogger;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.control.ChatEventListener;
import com.ralnerex.sdk.control.WidgetEventListener;
import com.ralnerex.sdk.events.ChatEvent;
import com.ralnerex.sdk.events.Event;
import com.ralnerex.sdk.model.Widget;
import com.ralnerex.sdk.model.WidgetChatMessage;
import com.ralnerex.sdk.model.WidgetDescriptor;
import com.ralnerex.util.EventParams;

import java.util.UUID;

public class WidgetCreateFragment extends WidgetFragment implements ChatEventListener {
    private static final String TAG = WidgetCreateFragment.class.getSimpleName();

    public static final String DESCRIPTOR_ARG = WidgetCreateFragment.class.getName() + ".WIDGET_DESCRIPTOR";
    private final WidgetEventListener creationListener;
    private Runnable pendingTimeout;
    private WidgetDescriptor descriptor;
    /**
     * Request id of the current creation attempt. WidgetCreateListener replaces it before an
     * automatic retry, and CreateTimeoutRunnable compares against it.
     */
    String widgetId;
    /**
     * Title and description from the page are kept so that an automatic retry can resend them.
     */
    String title;
    String description;

    public WidgetCreateFragment() {
        super();
        creationListener = new WidgetCreateListener(this);
    }

    // Lets the helper runnables of this package reach the inherited web client switch
    final void enableWebClient(boolean enabled) {
        setWebClientEnabled(enabled);
    }

    @Override
    public final void onEvent(ChatEvent chatEvent) {
        switch (chatEvent.getType()) {
        case CHATMESSAGE_ADDED_PENDING:
            if (chatEvent.getData() instanceof WidgetChatMessage) {
                Widget widget = ((WidgetChatMessage) chatEvent.getData()).getWidget();
                FragmentActivity activity = getActivity();

                // Both type and id must match, so messages for other widgets or for an earlier
                // request id are ignored; a detached fragment with no activity does nothing.
                if (activity != null && widget.getWidgetType().equals(descriptor.getType())
                        && widget.getWidgetId().equals(widgetId)) {
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            }

            break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Assigned before super, so getInitialUrl finds a request id if the superclass chain loads
        // the page during that call; descriptor was already read in onCreate.
        widgetId = newRequestId();
        EventParams params = new EventParams();
        params.put("type", descriptor.getType());
        params.put("name", descriptor.getName());
        FlurryLogger.getInstance().logEventWithParams(FlurryLogger.EventType.WIDGET_CREATION_STARTED, params);
        super.onActivityCreated(savedInstanceState);
    }

    protected static String newRequestId() {
        return UUID.randomUUID().toString();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        descriptor = getArguments().getParcelable(DESCRIPTOR_ARG);
    }

    @Override
    public void onResume() {
        super.onResume();
        Client client = XmsControl.getInstance().getClient();
        client.getCredentialControl().addListener(this);
        client.getSettingsControl().addListener(creationListener);
    }

    @Override
    public void onPause() {
        Client client = XmsControl.getInstance().getClient();
        client.getCredentialControl().removeListener(this);
        client.getSettingsControl().removeListener(creationListener);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Handler handler = getUiHandler();
        // Removes the timeout armed by the latest createWidget call so that it cannot run after
        // the fragment is destroyed.
        if (handler != null && pendingTimeout != null) {
            handler.removeCallbacks(pendingTimeout);
        }
        super.onDestroy();
    }

    @Override
    protected final int getErrorMessageResId() {
        return 2131165742;
    }

    @Override
    protected final void showError(String webViewError) {
        // The web client is switched off before the error is shown; onRetry switches it back on
        // before reloading.
        setWebClientEnabled(false);
        super.showError(webViewError);
    }

    @Override
    protected final void onRetry() {
        setWebClientEnabled(true);
        showLoading();
        loadInitialUrl();
    }

    final void createWidget(String t, String d) {
        String titleFinal = replaceNamePlaceholder(t);
        // The request goes out under the current widgetId, the same id the page URL carried and
        // the id a matching chat message must have.
        String previousRequestId = widgetId;
        Handler handler = getUiHandler();
        // Without a UI handler no reset and no timeout are posted, but the request is still sent.
        if (handler != null) {
            handler.post(new CreateResetRunnable(this));

            pendingTimeout = new CreateTimeoutRunnable(this, previousRequestId);
            // postDelayed takes milliseconds, so the error appears after 20 seconds unless the
            // activity finishes or widgetId changes first.
            int timeoutDuration = 20000;
            handler.postDelayed(pendingTimeout, timeoutDuration);
        }
        XmsControl.getInstance().getClientRouter().createWidget(descriptor, previousRequestId, getGroupId(),
                titleFinal, d);
    }

    @Override
    protected final String getInitialUrl() {
        Uri.Builder builder = Uri.parse(descriptor.getCreateUrl()).buildUpon();
        builder.appendQueryParameter("widgetId", widgetId);
        builder.appendQueryParameter("groupId", getGroupId());
        builder.appendQueryParameter("userId", ClientSession.getString("userId"));
        return builder.build().toString();
    }

    @Override
    protected final int getResultCode() {
        // Leaving through the page's close call reports a cancel; success is reported only by
        // onEvent, which finishes with RESULT_OK.
        return Activity.RESULT_CANCELED;
    }

    @Override
    public final void onWidgetData(String t, String d) {
        title = t;
        description = d;
        createWidget(t, d);
    }

    @Override
    public final void onWidgetClosed(String widgetData) {
    }
}
