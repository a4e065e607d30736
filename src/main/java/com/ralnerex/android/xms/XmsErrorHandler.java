/*
 * Central ErrorFilter for backend protocol errors. accept first gives the error to a handler
 * registered for its id. If no handler takes it, the errorActions table decides: a toast, ignore,
 * or an error dialog posted to the main looper. The dialog and the last unhandled error are kept
 * as fields, which the dialog's click listener and retryLastError use. Messages come from string
 * resources found by reflection under the name "errorid_msg_<id>". Placeholders in them are then
 * filled with the error id and the error's parameters.
 */
package com.ralnerex.android.xms;

import android.app.Dialog;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.sdk.ErrorFilter;
import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.sdk.ProtocolExceptions;
import com.ralnerex.util.Log2;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class XmsErrorHandler implements ErrorFilter {

    /**
     * Handlers for each error id, tried before errorActions. A handler that returns false passes
     * the error on to the default handling.
     */
    protected final Map<Integer, ErrorFilter> handlers;

    /**
     * mapping of error id -> error action
     */
    protected final Hashtable<Integer, Integer> errorActions;
    /**
     * For each error id, pairs of placeholder text and the name of the error parameter that
     * replaces it.
     */
    private final Hashtable<Integer, List<Pair<String,String>>> errorFormatArgs;

    final XmsControl host;

    public XmsErrorHandler(XmsControl host) {
        this.host = host;
        handlers = new Hashtable<Integer, ErrorFilter>();
        errorActions = new Hashtable<Integer, Integer>();
        errorFormatArgs = new Hashtable<Integer, List<Pair<String,String>>>();

        // show toast for these errors
        errorActions.put(503, EA_SHOW_TOAST);
        errorActions.put(504, EA_SHOW_TOAST);
        errorActions.put(402, EA_SHOW_TOAST);
        errorActions.put(200, EA_SHOW_TOAST);
        errorActions.put(317, EA_SHOW_TOAST);
        errorActions.put(323, EA_SHOW_TOAST);
        errorActions.put(208, EA_SHOW_TOAST);
        errorActions.put(327, EA_SHOW_TOAST);
        errorActions.put(343, EA_SHOW_TOAST);

        // For this id, every "%d" in the message is replaced with the error's "e_limit" parameter:
        // a text "max %d" with e_limit "5" becomes "max 5".
        errorFormatArgs.put(208, Arrays.asList(new Pair<String, String>("%d", "e_limit")));
    }

    /**
     * A second registration for the same id replaces the first.
     */
    public final void registerHandler(Integer id, ErrorFilter h) {
        handlers.put(id, h);
    }

    private static final int EA_SHOW_TOAST = 1;
    private static final int EA_IGNORE = 2;
    // any other action shows an error dialog

    Dialog errorDialog;

    /**
     * Set at the start of each accept and cleared after a toast or a dialog click; it stays set
     * for ignored errors and for errors a handler accepted.
     */
    ProtocolException2 pendingError;
    /**
     * Ids whose dialogs offer a retry and whose message has no "Unknown" fallback.
     */
    protected final Set<Integer> dialogErrorIds = new HashSet<Integer>();

    @Override
    public final boolean accept(ProtocolException2 pe) {
        Log2.debug("XMSErrorHandler", "handleProtocolException() called with: " + pe);
        pendingError = pe;
        FlurryLogger.getInstance().logError("ProtocolException.ErrorId:" + pe.getErrorId(), pe.toString(), "XMSErrorHandler");
        ErrorFilter h = handlers.get(pe.getErrorId());
        // A registered handler that accepts the error ends processing here; pendingError still
        // refers to that error.
        if (h == null || !h.accept(pe)) {
            Integer action = errorActions.get(pe.getErrorId());
            // An unmapped id gives action 0, which falls into the dialog branch below.
            int action2 = action == null ? 0 : action.intValue();
            if (action2 == EA_SHOW_TOAST) {
                String errorMessage = buildErrorMessage(pe);
                // A toast has no retry, so the pending error is dropped.
                pendingError = null;
                AndroidUtils.showToast(host.getAppContext(), errorMessage);
            } else if (action2 != EA_IGNORE) {
                boolean errorHandled = dialogErrorIds.contains(pe.getErrorId());
                String msg;
                if (errorHandled) {
                    msg = resolveErrorMessage(pe, null);
                    // An empty resolved message becomes the generic error text followed by the id,
                    // for example generic_error + "503".
                    if (TextUtils.isEmpty(msg)) {
                        msg = host.getAppContext().getString(R.string.generic_error) + pe.getErrorId();
                    }
                } else {
                    msg = buildErrorMessage(pe);
                }
                if (host.hasActivity()) {
                    // The dialog is posted to the main looper because dialogs must be created on
                    // the UI thread, and accept can be called from any thread. Without an
                    // activity, no dialog is shown, yet pendingError stays set.
                    Handler h2 = new Handler(host.getAppContext().getMainLooper());
                    h2.post(new ShowErrorDialogTask(this, errorHandled, msg));
                }
            }
        }
        // Always returns true, so callers treat every error as handled.
        return true;
    }


    /**
     * Runs the last pending error through accept again, with the same handler and action lookup.
     */
    public final void retryLastError() {
        if (pendingError != null) {
            accept(pendingError);
        }
    }

    public final void hideErrorDialog() {
        dismissDialog();
    }

    final void dismissDialog() {
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }

    private String buildErrorMessage(ProtocolException2 pe) {
        // The "Unknown" fallback keeps the result from being empty when no resource exists; the ""
        // + only turns the value into a string.
        return "" + resolveErrorMessage(pe, host.getAppContext().getString(R.string.Unknown));
    }

    public final String getGenericErrorMessage(String defaultErrorMessage) {
        // Builds a throwaway error with id 318 just to reuse the same resource lookup and
        // fallback.
        ProtocolException2 anyError = ProtocolExceptions.create(318, null, null, null, null);
        return resolveErrorMessage(anyError, defaultErrorMessage);
    }

    private String resolveErrorMessage(ProtocolException2 pe, String defaultErrorMessage) {
        // looks up a localized message by error id, else falls back to the given default
        String errorMessageName = "errorid_msg_" + pe.getErrorId();
        String errorString = null;
        try {
            // getDeclaredField throws NoSuchFieldException when no resource is named for this id;
            // the catch below logs it and the default is used.
            Field errorMessageField = StringResourceIds.class.getDeclaredField(errorMessageName);
            if (errorMessageField != null) {
                // getInt(null) reads a static int field, which is used here as the string resource
                // id.
                errorString = host.getAppContext().getString(errorMessageField.getInt(null));
            }
        } catch (Exception e) {
            Log2.info("XMSErrorHandler", "Couldn't retrieve localized error message key: " + errorMessageName);
        }
        // A null default becomes "", so the replacements below always work on a string.
        if (errorString == null) {
            if (defaultErrorMessage != null) {
                errorString = defaultErrorMessage;
            } else {
                errorString = "";
            }
        }

        // Every "%s" becomes the numeric error id, for example "code %s" for id 503 becomes "code
        // 503".
        errorString = errorString.replace("%s", pe.getErrorId() + "");
        List<Pair<String, String>> replacements = errorFormatArgs.get(pe.getErrorId());
        if (replacements != null) {
            for (Pair<String, String> e : replacements) {
                // Each placeholder is replaced everywhere it appears with the named parameter, in
                // list order.
                errorString = errorString.replace(e.first, pe.getParameter(e.second));
            }
        }
        return errorString;
    }

    /**
     * Resolves the message for any id without a real error; with no parameters, only the "%s"
     * replacement is useful.
     */
    public final String getErrorMessageFor(int errorId, String defaultErrorMessage) {
        ProtocolException2 anyError = ProtocolExceptions.create(errorId, null, null, null, null);
        return resolveErrorMessage(anyError, defaultErrorMessage);
    }

}
