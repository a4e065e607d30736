/*
 * Builds an event message from a push intent. parseMessage creates a Message2 of the given type,
 * stamps it with the current time, then copies each string extra whose key appears in extraKeyMap
 * under the mapped parameter name. The table is filled once when the class loads and parseMessage
 * only reads it.
 */
package com.ralnerex.android.xms.push;

import android.content.Intent;
import android.os.Bundle;

import com.ralnerex.sdk.Message2;
import com.ralnerex.sdk.MessageParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns a push intent's extras into a Message2. Keys missing from extraKeyMap are dropped, so a
 * new push field needs an entry here before it reaches the event.
 */
final class PushExtrasMapper {

    // Maps push intent extra keys to event parameter names.
    static final Map<String, String> extraKeyMap = new HashMap<String, String>();

    static {
        extraKeyMap.put("e_user", "from");
        extraKeyMap.put("e_name", "name");
        extraKeyMap.put("e_msgid", "msgid");
        extraKeyMap.put("e_message", "message");
        extraKeyMap.put("e_content_type", "contenttype");
        extraKeyMap.put("e_url", "url");
        extraKeyMap.put("e_originalsender", "originalsender");
        extraKeyMap.put("e_conversationid", "conversationid");
        // Some entries rename rather than just drop the prefix. For example, e_conversationtype
        // becomes type, e_contact_count becomes discovered_suggestions and e_forwarded_contact
        // becomes forwarded_contact_user, and the event sees only the new name.
        extraKeyMap.put("e_conversationtype", "type");
        extraKeyMap.put("e_topic", "topic");
        extraKeyMap.put("e_groupname", "group_name");
        extraKeyMap.put("e_lat", "lat");
        extraKeyMap.put("e_lng", "lng");
        extraKeyMap.put("e_widget_icon_url", "widget_icon_url");
        extraKeyMap.put("e_widget_render_url", "widget_render_url");
        extraKeyMap.put("e_widget_id", "widget_id");
        extraKeyMap.put("e_widget_type_name", "widget_type_name");
        extraKeyMap.put("e_widget_network_id", "widget_network_id");
        extraKeyMap.put("e_widget_type", "widget_type");

        extraKeyMap.put("e_contact_count", "discovered_suggestions");
        extraKeyMap.put("e_forwarded_contact_name", "forwarded_contact_name");
        extraKeyMap.put("e_forwarded_contact", "forwarded_contact_user");
        extraKeyMap.put("e_forwarded_contact_pin", "forwarded_contact_pin");
        extraKeyMap.put("e_bundleid", "bundle_id");
        extraKeyMap.put("e_stickerid", "sticker_id");
    }

    private PushExtrasMapper() {
    }

    static Message2 parseMessage(int eventType, Intent intent) {
        long now = System.currentTimeMillis();
        // The same millisecond value is the message time and, as a decimal string, the timestamp
        // parameter, so the two always agree.
        Message2 event = MessageParser.newMessage(eventType, now, true);
        event.putParameter("timestamp", String.valueOf(now));
        Bundle extras = intent.getExtras();
        // An intent without extras yields a message with no copied parameters, just the timestamp.
        if (extras != null) {
            // Copy only known string extras, under their mapped names.
            for (String key : extras.keySet()) {
                // Bundle.getString returns null for values that are not strings, so an Integer
                // stored under a mapped key such as e_lat is skipped like an unmapped key.
                String value = extras.getString(key);
                if (value != null) {
                    String mappedKey = extraKeyMap.get(key);
                    if (mappedKey != null) {
                        // Every target name in the table is distinct and none is timestamp, so a
                        // copied extra can neither overwrite another copied extra nor the
                        // timestamp set above.
                        event.putParameter(mappedKey, value);
                    }
                }
            }
        }
        return event;
    }
}
