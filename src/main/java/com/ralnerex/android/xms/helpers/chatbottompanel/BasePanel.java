package com.ralnerex.android.xms.helpers.chatbottompanel;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.ralnerex.android.xms.ui.ChatActivity;
import com.ralnerex.sdk.events2.BusProvider;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.util.Log2;

/**
 * Base for a chat bottom panel. It caches one view per panel and rebuilds it lazily once the view
 * has been marked dirty.
 */
public abstract class BasePanel {

    private final ChatBottomPanelHelper helper;
    private final ChatBottomPanelHelper.PanelType panelType;
    private View view;
    /** If true, view must be inflated/populated again. */
    private boolean viewDirty;

    protected BasePanel(ChatBottomPanelHelper helper, ChatBottomPanelHelper.PanelType panelType) {
        this.helper = helper;
        this.panelType = panelType;
    }

    /**
     * Hides this panel by posting an event to the {@link com.ralnerex.sdk.events2.BusProvider}.
     */
    public final void hidePanel() {
        BusProvider.post(new ChatBottomPanelEvent(ChatBottomPanelEvent.Type.HIDE_PANEL, panelType));
    }

    /**
     * Shows this panel by posting an event to the {@link com.ralnerex.sdk.events2.BusProvider}.
     */
    public final void showPanel() {
        BusProvider.post(new ChatBottomPanelEvent(ChatBottomPanelEvent.Type.SHOW_PANEL, panelType));
    }

    protected final ChatBottomPanelHelper getHelper() {
        return helper;
    }

    /**
     * This only sets a flag, and the rebuild happens on the next getView call. It is synchronized
     * with getView so the flag and the view change together.
     */
    public final synchronized void invalidateView() {
        viewDirty = true;
    }

    /**
     * Returns the view for this panel.
     * When the underlying data might have been modified and the view might no longer reflect the current state,
     * call {@link #invalidateView()} first.
     *
     * @return the view for this panel
     */
    public final synchronized View getView() {
        // The previous view is passed as recycleView so subclasses can repopulate it instead of
        // inflating again. It is null only on the first call.
        if (view == null || viewDirty) {
            view = createView(helper.getActivity().getLayoutInflater(), view);
            // The flag is cleared only after createView returns. If createView throws, the view
            // stays dirty and is rebuilt on the next call.
            viewDirty = false;
        }
        return view;
    }

    public abstract View createView(LayoutInflater inflater, View recycleView);

    public final ChatActivity getActivity() {
        return helper.getActivity();
    }

    public final Resources getResources2() {
        return helper.getActivity().getResources();
    }

    private static final String tag = BasePanel.class.getSimpleName();

    /**
     * Sets the preferred height on the view.
     *
     * @param view View
     */
    protected final void configureView(View view) {
        int preferredHeight = getPreferredHeight();
        Log2.debug(tag, "configuring view with preferredHeight: " +  preferredHeight);
        ChatBottomPanelHelper.setViewHeight(view, preferredHeight);
    }

    protected final int getPreferredHeight() {
        return helper.getPanelHeight();
    }

    /**
     * Saves the state of this panel.
     *
     * @param bundle Bundle to put the data in, may be null
     */
    public void saveState(Bundle bundle) {
        writeState(bundle);
    }

    /**
     * Restores the state of this panel.
     *
     * @param bundle Bundle containing the data, may be null
     */
    public void restoreState(Bundle bundle) {
        readState(bundle);
    }

    /**
     * Writes the state of this panel to a bundle.
     *
     * @param bundle Bundle to put the data in, may be null
     * @return Bundle containing the data (usually the original bundle)
     */
    public Bundle writeState(Bundle bundle) {
        // do nothing by default
        return bundle;
    }

    public void readState(Bundle bundle) {
        // do nothing by default
    }

    /**
     * Checks if this panel needs to be updated when the contact is changed.
     *
     * @param newContact the contact to be set, may be null
     * @return true if the panel needs to be updated
     */
    public boolean needsUpdate(Contact newContact) {
        // A null contact always forces an update, and so does an invalidation that getView has not
        // yet handled.
        return newContact == null || viewDirty;
    }


}
