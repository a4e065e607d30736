package com.ralnerex.android.xms.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.ralnerex.android.xms.FlurryLogger;
import com.ralnerex.android.xms.R;
import com.ralnerex.util.EventParams;

/**
 * Lists the apps that can send the shared content and hands it to the one picked. The extras are
 * those of the send intent, plus "ShareDialog.SHARE_SOURCE" for the log.
 */
public class ShareDialog extends SherlockDialogFragment {

    public static ShareDialog newInstance(final Bundle extras) {
        return newInstance(extras, R.string.share_dialog_title, "text/plain");
    }

    public static ShareDialog newInstance(final Bundle extras, final int titleId, final String mimeType) {
        final ShareDialog dialog = new ShareDialog();
        final Bundle args = new Bundle();
        args.putBundle("extras", extras);
        args.putInt("titleId", titleId);
        args.putString("mimeType", mimeType);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Bundle args = getArguments();
        return create(getActivity(), args.getBundle("extras"), args.getInt("titleId"), args.getString("mimeType"));
    }

    public static Dialog create(final Activity activity, final Bundle extras, final int titleId, final String mimeType) {
        final Intent query = new Intent(Intent.ACTION_SEND).setType(getMimeType(mimeType));
        final ShareTargetAdapter adapter = new ShareTargetAdapter(activity,
                activity.getPackageManager().queryIntentActivities(query, 0));
        return new AlertDialog.Builder(activity).setTitle(titleId)
                .setAdapter(adapter, new ShareTargetClickListener(mimeType, extras, activity)).create();
    }

    /**
     * Content without a type is shared as plain text.
     */
    static String getMimeType(final String mimeType) {
        return mimeType != null ? mimeType : "text/plain";
    }

    /**
     * The media to share, an image (mediaType 1) or a video (3), as its content URI.
     */
    static Uri access$2400(final Bundle extras, final Activity activity, final int mediaType) {
        return (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
    }

    /**
     * Logs where the content came from and the app it went to.
     */
    static void access$2600(final Bundle extras, final CharSequence appName) {
        final EventParams params = new EventParams();
        params.put("source", String.valueOf(extras.getString("ShareDialog.SHARE_SOURCE")));
        params.put("target", appName.toString());
        FlurryLogger.getInstance().logEventWithParams(FlurryLogger.EventType.SHARE_VIA, params);
    }
}
