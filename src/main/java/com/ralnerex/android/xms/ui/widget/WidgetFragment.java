/*
 * Base for fragments that show a widget web page for a group chat and answer the calls that page
 * makes through a JavaScript interface registered as "jsinterface". onCreate reads the group id
 * from the arguments, and onActivityCreated turns the group's members into a JSON object string
 * kept in participantsJson. The interface forwards page calls here only between onResume and
 * onPause. The page can ask to add a calendar event, request group user data, or close the widget,
 * which finishes the activity with the result code chosen by the subclass.
 */
package com.ralnerex.android.xms.ui.widget;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;

import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.xms.helpers.ChatHelper;
import com.ralnerex.android.xms.ui.fragments.WebFragment;
import com.ralnerex.sdk.events2.UserUtils;

import java.util.Date;
import java.util.List;

public abstract class WidgetFragment extends WebFragment implements WidgetBridge {
    private String contactId;
    private WidgetJavascriptInterface jsInterface;
    String participantsJson;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        StringBuilder buffer = new StringBuilder();
        buffer.append('{');

        // contactId is set in onCreate, which runs earlier, and serves as the group id both here
        // and in getGroupId.
        String groupId = contactId;
        getClass().getSimpleName();
        String logMessage = "preparing Participants string for groupId: " + groupId;

        List<Pair<String, String>> participants = ChatHelper.getGroupMembers(groupId);

        for (Pair<String, String> participant : participants) {
            String lastName = participant.second;

            // Fall back to a default label when the participant has no name
            if (TextUtils.isEmpty(lastName)) {
                lastName = getString(2131165289);
            } else {
                // htmlEncode escapes quote characters as entities, so a name cannot end the JSON
                // string early.
                lastName = TextUtils.htmlEncode(lastName);
            }

            // Each member adds "id":"name" followed by a comma; for two members the buffer holds
            // {"a":"X","b":"Y", until the last comma is dropped below.
            buffer.append("\"").append(UserUtils.stripDomain(participant.first)).append("\":\"").append(
                    lastName).append("\",");
        }

        // With no members nothing is deleted, and the result is {}.
        if (buffer.length() > 1) {
            buffer.deleteCharAt(buffer.length() - 1);
        }

        buffer.append('}');

        participantsJson = buffer.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contactId = getArguments().getString("CONTACT_ID");
        getClass().getSimpleName();
        String logMessage = "creating widget fragment with groupd Id: " + contactId;
    }

    @Override
    protected final View createContentView(LayoutInflater inflater, View parent, Bundle savedState) {
        View contentView = super.createContentView(inflater, parent, savedState);
        jsInterface = new WidgetJavascriptInterface();
        // Page scripts reach the interface under the name jsinterface, but it forwards to no one
        // until onResume attaches this fragment.
        webView.addJavascriptInterface(jsInterface, "jsinterface");
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        jsInterface.addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching on pause turns any page call made while paused into a no-op.
        jsInterface.removeListener(this);
    }

    @Override
    public final void onWidgetInfo(String title, String description, String location, String beginDate, String endDate,
            boolean allDay) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Dates arrive as strings of epoch milliseconds; for example "1000" is one second
            // after the epoch, and a non-numeric value throws NumberFormatException.
            Date dateStart = new Date(Long.valueOf(beginDate).longValue());
            // The literal string "null" marks an event without an end time, so no end extra is
            // added.
            Date dateEnd = "null".equals(endDate) ? null : new Date(Long.valueOf(endDate).longValue());
            Intent intent = null;

            // From API 14 the CalendarContract insert intent is used; older versions get the
            // legacy edit intent with the event MIME type and plain extra keys.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI);
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, dateStart.getTime());
                intent.putExtra(CalendarContract.Events.TITLE, title);
                intent.putExtra(CalendarContract.Events.DESCRIPTION, description);
                intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
                intent.putExtra(CalendarContract.Events.ALL_DAY, allDay);
                intent.putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);

                if (dateEnd != null) {
                    intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, dateEnd.getTime());
                }
            } else {
                intent = new Intent(Intent.ACTION_EDIT);
                intent.setType("vnd.android.cursor.item/event");
                intent.putExtra("title", title);
                intent.putExtra("description", description);
                intent.putExtra("eventLocation", location);
                intent.putExtra("beginTime", dateStart.getTime());
                intent.putExtra("allDay", allDay);

                if (dateEnd != null) {
                    intent.putExtra("endTime", dateEnd.getTime());
                }

            }

            activity.startActivity(intent);
        }
    }

    @Override
    public final void onWidgetMuted() {
        // JavaScript interface calls arrive on a WebView background thread, so the work is moved
        // to the main thread.
        AndroidUtils.postOnMainThread(new GroupUserDataRunnable(this));
    }

    @Override
    public final void onWidgetUnmuted() {

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The result code comes from the subclass, so each kind of widget page decides what
            // closing reports.
            activity.setResult(getResultCode());
            activity.finish();
        }
    }

    protected final String getGroupId() {
        return contactId;
    }

    protected abstract int getResultCode();
}
