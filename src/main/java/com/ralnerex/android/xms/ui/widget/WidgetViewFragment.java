/*
 * Shows an existing widget's page for a group and manages its mute state from the options menu.
 * Chat and widget event listeners stay registered from onCreate to onDestroy. A chat message with
 * this widget's type and id switches the result reported on exit to RESULT_OK, and that result
 * code is restored from saved state when present. When the page reports an id through
 * groupWidgetUpdate, the id is kept and sent as a widget update; onRetry repeats that update, or
 * reloads the page when no id has arrived yet. The mute state lives in the widget's pinned flag,
 * and a MuteStatusFetchTask is started on each resume.
 */
package com.ralnerex.android.xms.ui.widget;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.control.ChatEventListener;
import com.ralnerex.sdk.control.WidgetEventListener;
import com.ralnerex.sdk.events.ChatEvent;
import com.ralnerex.sdk.events.Event;
import com.ralnerex.sdk.model.Widget;
import com.ralnerex.sdk.model.WidgetChatMessage;
import com.ralnerex.util.Log2;

public class WidgetViewFragment extends WidgetFragment implements ChatEventListener {
    static final String TAG = WidgetViewFragment.class.getSimpleName();

    Widget widget;
    private Menu menu;
    /**
     * Id last reported by the page; it stays null until groupWidgetUpdate is first called.
     */
    private String widgetId;
    /**
     * Starts as RESULT_CANCELED and becomes RESULT_OK once a matching chat message is seen;
     * onWidgetUnmuted reports it when the page closes.
     */
    private int resultCode = Activity.RESULT_CANCELED;
    private Runnable timeoutRunnable;
    private final WidgetEventListener eventListener;

    public WidgetViewFragment() {
        super();
        // Fully qualified because the field's type is the imported SDK interface of the same
        // simple name; this is the package's own listener class.
        eventListener = new com.ralnerex.android.xms.ui.widget.WidgetEventListener(this);
    }

    // Lets the helper classes of this package reach the inherited web client switch
    final void enableWebClient(boolean enabled) {
        setWebClientEnabled(enabled);
    }

    @Override
    public final void onEvent(ChatEvent chatEvent) {
        switch (chatEvent.getType()) {
        case CHATMESSAGE_ADDED_PENDING:
            if (chatEvent.getData() instanceof WidgetChatMessage) {
                Widget createdWidget = ((WidgetChatMessage) chatEvent.getData()).getWidget();
                FragmentActivity activity = getActivity();

                // The activity is not finished here; it only records RESULT_OK so that a later
                // close reports success.
                if (activity != null && createdWidget.getWidgetType().equals(widget.getWidgetType())
                        && createdWidget.getWidgetId().equals(widget.getWidgetId())) {
                    resultCode = Activity.RESULT_OK;
                    activity.setResult(Activity.RESULT_OK);
                }
            }

            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        widget = getArguments().getParcelable("com.ralnerex.android.xms.ui.WidgetViewFragment.WIDGET");
        Client client = XmsControl.getInstance().getClient();
        client.getCredentialControl().addListener(this);
        client.getSettingsControl().addListener(eventListener);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        Client client = XmsControl.getInstance().getClient();
        client.getCredentialControl().removeListener(this);
        client.getSettingsControl().removeListener(eventListener);
        Handler handler = getUiHandler();
        if (handler != null && timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
        }
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Restores a result code saved under this key, so a recreated fragment keeps reporting
        // RESULT_OK after a match.
        if (savedInstanceState != null
                && savedInstanceState.containsKey("com.ralnerex.android.xms.ui.WidgetViewFragment.ACTIVITY_RESULT")) {
            resultCode = savedInstanceState.getInt("com.ralnerex.android.xms.ui.WidgetViewFragment.ACTIVITY_RESULT");
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        MuteStatusFetchTask muteStatusFetchTask = new MuteStatusFetchTask(this);
        muteStatusFetchTask.execute(new Void[0]);
    }

    @Override
    public void onCreateOptionsMenu(Menu optionsMenu, MenuInflater inflater) {
        // Kept so that updateMuteItem can reach the mute item after the menu has been built.
        menu = optionsMenu;

        if (widget != null) {
            inflater.inflate(2131689483, optionsMenu);
            refreshActionBarItems2();
        }
        super.onCreateOptionsMenu(optionsMenu, inflater);
    }

    protected final void refreshActionBarItems2() {
        // The item is enabled only when the pinned flag is known, that is, non-null.
        updateMuteItem(widget.getPinned() != null);
    }

    /**
     * enabled only controls whether the item can be tapped; the checked state, icon and title
     * follow the pinned flag and are left as they are while it is null.
     */
    void updateMuteItem(boolean enabled) {
        Boolean isMuted = widget.getPinned();
        Log2.debug(TAG, "refreshActionBarItems() called with mMuted: " + isMuted);
        if (menu != null) {
            MenuItem muteMenuItem = menu.findItem(2131362347);
            muteMenuItem.setEnabled(enabled);
            if (isMuted != null) {
                if (isMuted) {
                    muteMenuItem.setChecked(true);
                    muteMenuItem.setIcon(2130837627);
                    muteMenuItem.setTitle(2131165582);
                } else {
                    muteMenuItem.setChecked(false);
                    muteMenuItem.setIcon(2130837635);
                    muteMenuItem.setTitle(2131165583);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
        case 2131362347:
            // Flips the flag locally, sends the new value through the client router, and disables
            // the item so it cannot be toggled again until something calls updateMuteItem with
            // true.
            widget.setPinned(Boolean.valueOf(!widget.getPinned().booleanValue()));
            XmsControl.getInstance().getClientRouter().setWidgetMuted(widget, widget.getPinned().booleanValue());
            updateMuteItem(false);
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

    @Override
    protected final String getInitialUrl() {
        Uri.Builder builder = Uri.parse(widget.getRenderUrl()).buildUpon();
        builder.appendQueryParameter("widgetId", widget.getWidgetId());
        builder.appendQueryParameter("groupId", widget.getGroupId());
        builder.appendQueryParameter("userId", ClientSession.getString("userId"));
        return builder.build().toString();
    }

    @Override
    protected final int getErrorMessageResId() {
        return 2131165742;
    }

    @Override
    protected final void showError(String webViewError) {
        setWebClientEnabled(false);
        super.showError(webViewError);
    }

    @Override
    protected final void onRetry() {
        setWebClientEnabled(true);
        showLoading();
        // Without an id from the page the initial page is reloaded; otherwise the update for the
        // last reported id is resent.
        if (widgetId == null) {
            loadInitialUrl();
        } else {
            loadWidgetWithId(widgetId);
        }
    }

    private void loadWidgetWithId(String id) {
        // The id passes through replaceNamePlaceholder before being sent as the widget update.
        String idUpdated = replaceNamePlaceholder(id);
        XmsControl.getInstance().getClientRouter().updateWidget(widget, idUpdated);
    }

    @Override
    protected final int getResultCode() {
        return resultCode;
    }

    @Override
    public final void onWidgetClosed(String idString) {
        widgetId = idString;
        loadWidgetWithId(idString);
    }

    @Override
    public final void onWidgetData(String title, String description) {
    }
}
