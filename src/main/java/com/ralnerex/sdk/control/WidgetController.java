/*
 * Manages widgets for a bound client: it loads the catalogue of widget descriptors over REST,
 * lists the widgets of a group, sends create and update actions, and tracks per-widget mute state.
 * Create, update and mute requests go out asynchronously through the client, each with a callback
 * from this package that reports the outcome. Failures and mute changes reach listeners through
 * publishEvent. Mute status is read through a timed cache keyed by network widget id, which both
 * the server lookup and the mute callback fill. Once the descriptor list has loaded successfully
 * it is kept and never refreshed.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.android.commons.cache2.TimedCache;
import com.ralnerex.sdk.Action;
import com.ralnerex.sdk.ActionFactory;
import com.ralnerex.sdk.ActionType;
import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.sdk.events.WidgetEvent;
import com.ralnerex.sdk.events2.UserUtils;
import com.ralnerex.sdk.model.Widget;
import com.ralnerex.sdk.model.WidgetDescriptor;
import com.ralnerex.sdk.network.ApiEndpoint;
import com.ralnerex.sdk.network.ApiEndpointBuilder;
import com.ralnerex.sdk.network.RestServiceCaller;
import com.ralnerex.sdk.network.RestfulResult;
import com.ralnerex.util.Log2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetController extends ClientBoundModel<WidgetEventListener, WidgetEvent>
{
    /**
     * Package-visible so the three result callbacks log under the controller's tag.
     */
    static final String logTag = WidgetController.class.getSimpleName();
    /**
     * Shared by every instance and built once in the static block, with API version 34 and
     * redirects followed.
     */
    private static final ApiEndpoint widgetsRequest;

    /**
     * Null until the first successful load; isWidgetsLoaded and getWidgetDescriptors both test for
     * this null.
     */
    private List<WidgetDescriptor> widgetDescriptors = null;
    /**
     * Package-visible because WidgetMuteCallback writes to it after a successful mute change; keys
     * are network widget ids.
     */
    final TimedCache<String, Boolean> muteStatusCache;

    static {
        widgetsRequest = (new ApiEndpointBuilder("widgets", "ralnerex.restfulservices.url", "GET")).setApiVersion("34")
                                                                                                .setCacheOptions(false, true)
                                                                                                .enableFollowRedirects(true)
                                                                                                .build();
    }

    public WidgetController(Client client)
    {
        setClient(client);
        // mute states expire after 20 minutes
        muteStatusCache = new TimedCache<String, Boolean>(1200000L);
    }

    /**
     * Public entry point so the callbacks in this package can dispatch events to registered
     * WidgetEventListener instances.
     */
    public final void publishEvent(WidgetEvent event)
    {
        super.dispatchEvent(event);
    }

    /**
     * Returns null, not an empty list, while no load has succeeded. A null or not-ok response is
     * not cached, so each call repeats the request until one succeeds; after that the stored list
     * is returned with no further requests. Exceptions are logged and swallowed.
     */
    public final List<WidgetDescriptor> getWidgetDescriptors()
    {
        if (widgetDescriptors == null) {
            try {
                RestfulResult response = RestServiceCaller.getInstance().callService5(widgetsRequest);
                if (response != null && response.isOk()) {
                    // The text returned by getUrl() is parsed as the JSON body, and descriptors
                    // are read from contents.widgets.
                    JSONObject stringResult = new JSONObject(response.getUrl());
                    JSONArray descriptorsJSONArray = stringResult.getJSONObject("contents").getJSONArray("widgets");
                    // The list is assigned only after every entry has parsed. A JSONException on
                    // any entry therefore leaves it null, so the next call tries again.
                    List<WidgetDescriptor> descriptors = new ArrayList<WidgetDescriptor>();
                    for (int i = 0; i < descriptorsJSONArray.length(); i++) {
                        JSONObject jsonDescriptor = descriptorsJSONArray.getJSONObject(i);
                        descriptors.add(new WidgetDescriptor(jsonDescriptor));
                    }
                    widgetDescriptors = descriptors;
                }
            } catch (ProtocolException2 e) {
                Log2.error(logTag, e.getMessage(), e);
            } catch (IOException e) {
                Log2.error(logTag, e.getMessage(), e);
            } catch (JSONException e) {
                Log2.error(logTag, e.getMessage(), e);
            }
        }
        return widgetDescriptors;
    }

    /**
     * Asynchronous: the cache is not touched here, and WidgetMuteCallback updates it and publishes
     * an event only when the server reports success.
     */
    public final void setWidgetMuted(Widget widget, boolean muted)
    {
        final String networkWidgetId = widget.getNetworkWidgetId();
        WidgetMuteCallback callback = new WidgetMuteCallback(this, networkWidgetId, muted, widget);
        getClient().setUserMuted(networkWidgetId, muted, callback);
    }

    public final Boolean isWidgetMuted(Widget widget) throws IOException
    {
        return fetchMuteStatus(widget.getNetworkWidgetId());
    }

    /**
     * Never returns null. A cache miss whose request fails, is not ok, or has no "muted" entry
     * yields false; an I/O error propagates. That false is not cached, so the next call asks the server again.
     */
    private Boolean fetchMuteStatus(String networkWidgetId) throws IOException
    {
        boolean muted = false;
        Boolean cachedStatus = muteStatusCache.get(networkWidgetId);
        if (cachedStatus == null) {
            Log2.debug(logTag, "fetching fresh widget status for: " + networkWidgetId);
            try {
                RestfulResult response = this.getClient().getContactsPushSettings(networkWidgetId);
                if (response != null && response.isOk()) {
                    Boolean isMuted = parseMuteStatus(response.getUrl());
                    if (isMuted != null) {
                        muted = isMuted;
                        muteStatusCache.put(networkWidgetId, muted);
                    }
                }
            } catch (ProtocolException2 e) {
                Log2.error(logTag, "error fetching WidgetMuteStatus", e);
                // A ProtocolException2 is also handed to the client's listener, whereas a
                // JSONException is only logged.
                getClient().getListener().accept(e);
            } catch (JSONException e) {
                Log2.error(logTag, "error fetching WidgetMuteStatus", e);
            }
        } else {
            Log2.debug(logTag, "using cached widget status for: " + networkWidgetId);
            muted = cachedStatus;
        }
        return muted;
    }

    /**
     * Scans contents in order and returns the first "muted" value found; for example,
     * [{"a":1},{"muted":true},{"muted":false}] gives true. It returns null when no entry has the
     * key, and a missing contents array throws JSONException.
     */
    private static Boolean parseMuteStatus(String responseBody) throws JSONException
    {
        JSONObject stringResult = new JSONObject(responseBody);
        JSONArray stats = stringResult.getJSONArray("contents");
        for (int i = 0; i < stats.length(); i++) {
            JSONObject object = stats.getJSONObject(i);
            if (object.has("muted")) {
                return object.getBoolean("muted");
            }
        }
        return null;
    }

    /**
     * Static and uncached: each call builds a new endpoint and sends a new request. The path uses
     * the group id with its domain stripped, while each Widget keeps the full groupId. A null or
     * not-ok response gives an empty list, and JSON and I/O errors propagate to the caller.
     */
    public static List<Widget> fetchWidgetsForGroup(String groupId) throws JSONException, IOException
    {
        final String path = "widgetsForGroup/" + UserUtils.stripDomain(groupId);
        final ApiEndpointBuilder apiEndpointBuilder = new ApiEndpointBuilder(path, "ralnerex.restfulservices.url", "GET");
        apiEndpointBuilder.setApiVersion("34");
        final List<Widget> result = new ArrayList<Widget>();
        final ApiEndpoint endpoint = apiEndpointBuilder.build();
        final RestfulResult response = RestServiceCaller.getInstance().callService5(endpoint);
        if (response != null && response.isOk()) {
            final JSONObject stringResult = new JSONObject(response.getUrl());
            final JSONArray widgetsArray = stringResult.getJSONArray("contents");
            for (int i = 0; i < widgetsArray.length(); i++) {
                result.add(new Widget(widgetsArray.getJSONObject(i), groupId));
            }
        }
        return result;
    }

    /**
     * True only once getWidgetDescriptors has completed a successful load.
     */
    public final boolean isWidgetsLoaded()
    {
        return widgetDescriptors != null;
    }

    /**
     * Sends no network widget id, and the caption is sent as e_widget_wall_caption only when
     * non-null. WidgetCreateCallback receives the result.
     */
    public final void createWidget(WidgetDescriptor descriptor, String widgetId, String groupId, String message, String caption)
    {
        Action action = buildRequest(ActionType.createWidget, descriptor.getType(), caption, widgetId, null, groupId, message);
        WidgetCreateCallback callback = new WidgetCreateCallback(this, widgetId, descriptor);
        action.setCallback(callback);
        sendRequest(action);
    }

    /**
     * Sends the notification text as e_message, together with the widget's network id and no
     * caption.
     */
    public final void updateWidget(Widget widget, String notification)
    {
        Action action = buildRequest(ActionType.widgetNotification, widget.getWidgetType(), null, widget.getWidgetId(), widget.getNetworkWidgetId(),
                widget.getGroupId(), notification);
        action.setCallback(new WidgetUpdateCallback(this, widget));
        sendRequest(action);
    }

    private void sendRequest(Action action)
    {
        getClient().sendMessage(action);
    }

    /**
     * Optional parameters are added only when non-null. groupId, widgetId and widgetType are put
     * unconditionally, and Hashtable throws NullPointerException for a null value, so these three
     * must be non-null.
     */
    private Action buildRequest(ActionType actionType, String widgetType, String widgetCaption, String widgetId, String networkWidgetId,
            String groupId, String info)
    {
        Hashtable<String, String> requestParams = new Hashtable<String, String>();
        if (null != info) {
            requestParams.put("e_message", info);
        }
        if (null != networkWidgetId) {
            requestParams.put("e_widget_network_id", networkWidgetId);
        }
        // Each request gets a fresh message id from ChatControl.
        requestParams.put("e_msgid", ChatControl.generateId());
        requestParams.put("e_groupid", groupId);
        requestParams.put("e_widget_id", widgetId);
        requestParams.put("e_widget_type", widgetType);
        if (widgetCaption != null) {
            requestParams.put("e_widget_wall_caption", widgetCaption);
        }

        return ActionFactory.getInstance().createAction(actionType, requestParams);
    }
}
