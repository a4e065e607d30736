/*
 * Coordinates the chat screen's attachment and emoticons panels with the soft keyboard. Each panel
 * is shown in a PopupWindow placed over the bottom of the window at keyboard height, while a
 * container view in the layout reserves or releases that space. A KeyboardVisibilityDetector
 * reports keyboard changes back, and these trigger bar updates and panel reloads. Showing and
 * hiding run partly through tasks posted on a handler with short delays, so the active panel type,
 * shared with those tasks, can briefly lag what is visible. saveState and restoreState carry the
 * active type and keyboard state across activity recreation.
 */
package com.ralnerex.android.xms.helpers.chatbottompanel;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;

import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.ui.ChatActivity;
import com.ralnerex.android.xms.ui.keyboard.KeyboardLayoutListener;
import com.ralnerex.android.xms.ui.keyboard.KeyboardVisibilityDetector;
import com.ralnerex.sdk.events2.BusProvider;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.util.Log2;

public class ChatBottomPanelHelper implements KeyboardLayoutListener {
	static final String TAG = ChatBottomPanelHelper.class.getSimpleName();

	final ChatActivity                         activity;

	final KeyboardVisibilityDetector           keyboardWatcher;
	private final View                         panelContainer;

	/**
	 * Keyboard state to restore: set from saved state, consumed and cleared by
	 * SyncKeyboardRunnable, and cleared when an active panel is rebuilt.
	 */
	boolean                                    keyboardShown;

	/**
	 * Current popup; replaced by a new instance on every panel show, and read and written under
	 * the object lock.
	 */
	private PopupWindow                        popupWindow;

	private final Handler                      handler;

	/**
	 * Type of the panel considered active, or null; volatile and also accessed through
	 * synchronized methods, since delayed tasks clear it.
	 */
	volatile PanelType                         activePanel;
    final AttachmentPanel                      attachmentPanel;
    final EmoticonsPanel emoticonsPanel;

	/** Task that hides the panel container.
	 * Note that this task is NOT cancelled when a panel is shown. */
	private final Runnable          hidePanelTask          = new HidePanelRunnable(this);
	/** Task that syncs keyboard state. */
	private final Runnable          syncKeyboardTask       = new SyncKeyboardRunnable(this);
	private final Runnable          updateBarVisibilityTask = new UpdateBarVisibilityRunnable(this);


	public enum PanelType {
		EMOTICONS, ATTACHMENT;
	}

	/**
	 * Order matters: the popup is created before the keyboard detector is registered for the chat
	 * body's layout passes, and the panels, which receive this helper, are created last with the
	 * saved state.
	 */
	protected ChatBottomPanelHelper (ChatActivity activity, Bundle savedInstanceState, Handler handler) {
        this.activity = activity;

    	this.popupWindow = createPopupWindow();

        this.handler = handler;
        this.panelContainer = activity.findViewById(R.id.chat_panelcontainer);
        final View parentLayout = activity.findViewById(R.id.chat_body);
        final KeyboardVisibilityDetector keyboardWatcher = new KeyboardVisibilityDetector(parentLayout, this);
        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardWatcher);
        this.keyboardWatcher = keyboardWatcher;

        this.attachmentPanel = (AttachmentPanel) createPanel(PanelType.ATTACHMENT, savedInstanceState);
        this.emoticonsPanel = (EmoticonsPanel) createPanel(PanelType.EMOTICONS, savedInstanceState);
    }

	public ChatBottomPanelHelper (ChatActivity activity, Bundle savedInstanceState) {
		// A main-looper handler, so every posted task runs on the UI thread.
		this (activity, savedInstanceState, new Handler (activity.getMainLooper ()));
	}

	private BasePanel createPanel(PanelType panelType, Bundle savedInstanceState) {
		switch (panelType) {
		case ATTACHMENT: return new AttachmentPanel(this, savedInstanceState);
		case EMOTICONS: return new EmoticonsPanel(this, savedInstanceState);
		}
		// Reached only if a PanelType constant has no case above.
		throw new IllegalArgumentException("Unhandled PanelType: " + panelType);
	}

	private PopupWindow createPopupWindow () {
		// Popup with an empty view; dismissPopup touches it only if it is showing.
		View view = new View (activity);
		return new PopupWindow (view);
    }

	protected final View getPanelContainer () {
		return panelContainer;
	}

	public synchronized final boolean isPanelShowing () {
		return (activePanel != null);
	}

	public final AttachmentPanel getAttachmentPanel() {
    	return attachmentPanel;
    }

	public final EmoticonsPanel getEmoticonsPanel() {
		return emoticonsPanel;
	}

	public final ChatActivity getActivity () {
		return activity;
	}

	@Override
	public final void onKeyboardVisibilityChanged2 (final boolean isVisible) {
    	Log2.debug(TAG, "onKeyboardVisibilityChanged() with " + isVisible);
    	// update current panel, if one is active
    	if (getPanelType() != null) {
    		// Posted rather than run directly, so the bar update runs after the current callback
    		// returns.
    		handler.post(updateBarVisibilityTask);
    	}
	}

    @Override
    public final void onKeyboardHeightChanged (int width, int height) {
    	Log2.debug(TAG, "onKeyboardSizeChanged() called!");

    	synchronized(this) {
    		// Resizes the current popup under the same lock that setPopupWindow uses.
    		popupWindow.setWidth(width);
    		popupWindow.setHeight(height);
    	}

    	// With a null contact AttachmentPanel.needsUpdate returns true, so an active attachment
    	// panel is rebuilt at the new size.
    	reloadPanels(null);
    }

    public final synchronized PanelType getPanelType () {
    	return activePanel;
    }

	protected final synchronized void setPanelType(PanelType panelType) {
		this.activePanel = panelType;
	}

    /** Reload the panels, optionally forcing the update where the key has not changed. */
    private void reloadPanels(Contact contact) {
    	Log2.debug(TAG, "reloadChatBottomBar() called!");
    	this.attachmentPanel.invalidateView();
    	this.emoticonsPanel.invalidateView();

    	Log2.debug(TAG, "syncActivePanel() called!");
    	PanelType panelType = this.getPanelType();
    	if (panelType != null) {
    		BasePanel panel = this.getPanel(panelType);
    		// When rebuilding, the panel's state is written to a bundle before the old popup is
    		// dismissed and read back after the new one is shown, so whatever writeState keeps
    		// survives the rebuild.
    		if (panel.needsUpdate(contact)) {
        		final Bundle panelState = new Bundle();
        		panel.writeState(panelState);
    			dismissPopup(this.popupWindow);
    			configureAndShowNewPanel(panel);
        		panel.readState(panelState);
        		this.keyboardShown = false;
    		}
    	}

    	// activate keyboard listener, so it takes over control from the panel listener...
    	if (!keyboardWatcher.isEnabled()) {
        	// Re-enables the detector 300 ms later and then reopens the keyboard if keyboardShown
        	// is still set.
        	handler.postDelayed(syncKeyboardTask,300);
    	}
	}

	public final void refreshPanels () {
		reloadPanels(this.activity.getContact());
	}

	static void dismissPopup(PopupWindow popupWindow) {
		if ((popupWindow != null) && popupWindow.isShowing()) {
			try {
				popupWindow.dismiss();
			} catch (Exception e) {
				Log2.error(TAG, "Popup view in Chat activity could not be dismissed!", e);
			}
		}
	}

	protected final int getPanelHeight() {
		// A keyboard height of zero or less falls back to the default dimension resource.
		int panelHeight = keyboardWatcher.getKeyboardHeight();
		int defaultHeight = (int) (activity.getResources().getDimension(R.dimen.chat_keyboardheight_default));
		if (panelHeight <= 0) {
			panelHeight = defaultHeight;
		}
		return panelHeight;
	}

	public static void setViewHeight(View emoticons, int panelHeight) {
		ViewGroup.LayoutParams layoutParams = emoticons.getLayoutParams();
		if (layoutParams == null) {
			// New params get full width.
			layoutParams = new ViewGroup.LayoutParams (ViewGroup.LayoutParams.FILL_PARENT, panelHeight);
		} else {
			layoutParams.height = panelHeight;
		}
		emoticons.setLayoutParams (layoutParams);
	}

	private void showPanel2(PanelType panelType) {
		Log2.debug(TAG, "showPanel() called with: " + panelType);

		PopupWindow popupWindow = getPopupWindow();
		// The old type is read before the switch so the delayed task can hide that panel.
		final PanelType oldPanelType = getPanelType();
		setPanelType(panelType);

		// configure & show the popup window with new content!
		configureAndShowNewPanel(getPanel(getPanelType()));

		// handle possibly necessary cleanup of the old popup window...
		if (popupWindow != null) {
			// popupWindow was read before configureAndShowNewPanel replaced it, so the previous
			// popup stays up for 100 ms while the new one appears, then it is dismissed and the
			// old panel hidden; with no previous type only the popup is dismissed.
			handler.postDelayed(new DelayedHidePanelRunnable(this, popupWindow, oldPanelType), 100);
		}
	}

	private void configureAndShowNewPanel(BasePanel panel) {
		panel.showPanel();

		Log2.debug(TAG, "configureAndShowNewPanel called()");

		int panelHeight = getPanelHeight();
		setViewHeight(panelContainer, panelHeight);

		// calculate position, for the popup window!
		View parentLayout = activity.getWindow().getDecorView();
		// Example: a 1920-pixel window and an 800-pixel panel give y = 1120; while the keyboard is
		// up the detector's initial delta is added.
		int topLocation = parentLayout.getHeight() - panelHeight;
		int initialDelta = keyboardWatcher.isKeyboardShown() ? keyboardWatcher.getKeyboardInitialDelta() : 0;
		int newPopupY = topLocation + initialDelta;

		// setup popup window
		PopupWindow popupWindow = createPopupWindow();
		popupWindow.setWidth (parentLayout.getWidth());
		popupWindow.setHeight(panelHeight);
		popupWindow.setContentView(panel.getView());
		// Stored before the finishing check, so getPopupWindow returns it even when it is never
		// shown.
		setPopupWindow(popupWindow);

		if (activity.isFinishing()) {
			// activity is closing, so don't show the popup
			return;
		}

		// show!
		try {
			popupWindow.showAtLocation(parentLayout, Gravity.TOP|Gravity.LEFT, 0, newPopupY);
			// Bar visibility is synced 25 ms after showing.
			handler.postDelayed(updateBarVisibilityTask, 25);
		} catch (WindowManager.BadTokenException e) {
			Log2.error(TAG, "Can't open a popupview", e);
			// On a bad window token the panel is told to hide, but the active type stays set.
			panel.hidePanel();
		} catch (Exception e) {
			Log2.error(TAG, "Can't open a popupview", e);
		}
	}

	BasePanel getPanel(PanelType panelType) {
		switch(panelType) {
		case ATTACHMENT: return attachmentPanel;
		case EMOTICONS: return emoticonsPanel;
		}

		// support for future extension...
		throw new IllegalArgumentException("Unknown PanelType: " + panelType);
	}

	private synchronized void setPopupWindow(PopupWindow popupWindow) {
		this.popupWindow = popupWindow;
	}

	protected final synchronized PopupWindow getPopupWindow() {
		return popupWindow;
	}

	/** Triggers a hide panel event on the view, with delays. */
	public final void hidePanel2 () {
    	Log2.debug(TAG, "hidePanel()");

    	// The container collapses at once; the popup and active type are cleared 25 ms later by
    	// HidePanelRunnable, so isPanelShowing stays true until then.
    	panelContainer.setVisibility(View.GONE);
    	handler.postDelayed(hidePanelTask, 25);
	}

	protected final void toggleKeyboard2 (boolean show) {
		setKeyboardVisible(activity, show);
	}

	/** Ensures that no keyboard or panel is being displayed. */
	public final void hideAll () {
		hidePanel2();
		toggleKeyboard2(false);
	}

	public static void setKeyboardVisible(
			final Activity activity,
			boolean visible)
	{
		Log2.debug(TAG, "toggleKeyboard() called with: " + visible);
		// The bus event is posted first, whether or not the keyboard can actually be toggled.
		BusProvider.post(new ChatBottomPanelEvent(visible?ChatBottomPanelEvent.Type.SHOW_KEYBOARD:ChatBottomPanelEvent.Type.HIDE_KEYBOARD));

		// toggle the keyboard
		final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        final View currentFocus = activity.getCurrentFocus();
        // Without a focused view the keyboard is not toggled.
        if ((imm != null) && (currentFocus != null)) {
			if (visible) {
				imm.showSoftInput(currentFocus, InputMethodManager.SHOW_FORCED);
			} else {
				imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
			}
        }
	}

    public final void toggleAttachmentPanel () {
    	// Reads the field directly; any other state, including an open emoticons panel, leads to
    	// showing the attachment panel.
    	if (this.activePanel != PanelType.ATTACHMENT) {
    		showPanel2(PanelType.ATTACHMENT);
    	} else {
    		hidePanel2();
    	}
    }

    public final void toggleEmoticonsPanel () {
		if (this.activePanel != PanelType.EMOTICONS) {
			showPanel2(PanelType.EMOTICONS);
		} else {
			// Unlike toggleAttachmentPanel, closing this panel also reopens the keyboard when it
			// is hidden.
			hidePanel2();
			if (!keyboardWatcher.isKeyboardShown()) {
				// show the keyboard again
				toggleKeyboard2(true);
			}
		}
	}

    public final void restoreState(Bundle savedInstanceState) {
    	final String activePanelString = savedInstanceState.getString("KEY_PANEL_SHOWN");
        if (activePanelString != null) {
        	// valueOf throws IllegalArgumentException for a string that is not a constant name;
        	// saveState writes name(), so a round trip matches.
        	setPanelType(PanelType.valueOf(activePanelString));
        }
        // Defaults to false when absent.
        this.keyboardShown = savedInstanceState.getBoolean("KEY_KEYBOARD_SHOWN");

        restorePanel(attachmentPanel, savedInstanceState);
        restorePanel(emoticonsPanel, savedInstanceState);
    }

	private static void restorePanel(BasePanel panel, Bundle savedInstanceState) {
		if (panel != null) {
			panel.restoreState(savedInstanceState);
		}
	}

	public final void saveState(Bundle outState) {
        // Panels save into the same bundle, so their keys must not collide with KEY_PANEL_SHOWN or
        // KEY_KEYBOARD_SHOWN.
        this.attachmentPanel.saveState(outState);
        this.emoticonsPanel.saveState(outState);

        if (this.activePanel != null) {
        	outState.putString("KEY_PANEL_SHOWN", this.activePanel.name());
        }
        // Records the keyboard as the detector sees it now; restoreState puts this into
        // keyboardShown.
        outState.putBoolean("KEY_KEYBOARD_SHOWN", this.keyboardWatcher.isKeyboardShown());
    }

	public final void hideKeyboardIfShown () {
		if (keyboardWatcher.isKeyboardShown()) {
			toggleKeyboard2(false);
		}
	}

	public final void dismissCurrentPopup() {
		dismissPopup(getPopupWindow());
	}

}
