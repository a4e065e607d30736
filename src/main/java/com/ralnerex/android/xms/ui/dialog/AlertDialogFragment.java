package com.ralnerex.android.xms.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.SherlockDialogFragment;

/**
 * An alert built from a {@link Builder} that survives recreation. A click goes to the fragment
 * named by the listener tag, or else to the activity, when it is a {@link DialogResultListener},
 * together with the extras; a cancel goes to a {@link DialogActionListener}.
 */
public class AlertDialogFragment extends SherlockDialogFragment implements DialogInterface.OnClickListener {
    private static final String ARG_BUILDER = "com.ralnerex.android.xms.ui.dialog.AlertDialogFragment.BUILDER";

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Builder b = getBuilder();
        final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        if (b.title != null) {
            dialog.setTitle(b.title);
        } else if (b.titleId != 0) {
            dialog.setTitle(b.titleId);
        }
        CharSequence message = b.message != null ? b.message : b.messageId != 0 ? getString(b.messageId) : null;
        if (b.detailMessage != null) {
            message = message != null ? message + "\n\n" + b.detailMessage : b.detailMessage;
        }
        if (message != null) {
            dialog.setMessage(message);
        }
        if (b.iconId != 0) {
            dialog.setIcon(b.iconId);
        }
        if (b.items != null) {
            dialog.setItems(b.items, this);
        }
        if (b.positiveId != 0) {
            dialog.setPositiveButton(b.positiveId, this);
        } else if (b.buttonType == DialogInterface.BUTTON_POSITIVE) {
            dialog.setPositiveButton(android.R.string.ok, this);
        }
        if (b.negativeId != 0) {
            dialog.setNegativeButton(b.negativeId, this);
        } else if (b.buttonType == DialogInterface.BUTTON_NEGATIVE) {
            dialog.setNegativeButton(android.R.string.cancel, this);
        }
        setCancelable(b.cancelable);
        return dialog.create();
    }

    private Builder getBuilder() {
        return getArguments().getParcelable(ARG_BUILDER);
    }

    private Object getListener() {
        final String tag = getBuilder().listenerTag;
        if (tag != null) {
            final Fragment fragment = getFragmentManager().findFragmentByTag(tag);
            if (fragment != null) {
                return fragment;
            }
        }
        return getActivity();
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        final Object listener = getListener();
        if (listener instanceof DialogResultListener) {
            final Bundle extras = getBuilder().extras;
            ((DialogResultListener) listener).onDialogResult(this, which, extras != null ? extras : new Bundle());
        }
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        final Object listener = getListener();
        if (listener instanceof DialogActionListener) {
            ((DialogActionListener) listener).onDialogAction();
        }
    }

    public static class Builder implements Parcelable {
        public static final Parcelable.Creator<Builder> CREATOR = new AlertDialogFragmentBuilderCreator();

        int titleId;
        String title;
        int messageId;
        String message;
        String detailMessage;
        int iconId;
        int positiveId;
        int negativeId;
        int buttonType;
        String[] items;
        boolean cancelable = true;
        String listenerTag;
        Bundle extras;

        public Builder() {
        }

        Builder(final Parcel in) {
            titleId = in.readInt();
            title = in.readString();
            messageId = in.readInt();
            message = in.readString();
            detailMessage = in.readString();
            iconId = in.readInt();
            positiveId = in.readInt();
            negativeId = in.readInt();
            buttonType = in.readInt();
            items = in.createStringArray();
            cancelable = in.readInt() != 0;
            listenerTag = in.readString();
            extras = in.readBundle();
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            out.writeInt(titleId);
            out.writeString(title);
            out.writeInt(messageId);
            out.writeString(message);
            out.writeString(detailMessage);
            out.writeInt(iconId);
            out.writeInt(positiveId);
            out.writeInt(negativeId);
            out.writeInt(buttonType);
            out.writeStringArray(items);
            out.writeInt(cancelable ? 1 : 0);
            out.writeString(listenerTag);
            out.writeBundle(extras);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public Builder setTitle(final int titleId) {
            this.titleId = titleId;
            return this;
        }

        public Builder setTitle(final String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(final int messageId) {
            this.messageId = messageId;
            return this;
        }

        public Builder setMessage(final String message) {
            this.message = message;
            return this;
        }

        public Builder setDetailMessage(final String detailMessage) {
            this.detailMessage = detailMessage;
            return this;
        }

        public Builder setIcon(final int iconId) {
            this.iconId = iconId;
            return this;
        }

        public Builder setPositiveButton(final int textId) {
            this.positiveId = textId;
            return this;
        }

        public Builder setNegativeButton(final int textId) {
            this.negativeId = textId;
            return this;
        }

        /**
         * Adds a plain OK (positive) or Cancel (negative) button where no button text is set.
         */
        public Builder setButtonType(final int buttonType) {
            this.buttonType = buttonType;
            return this;
        }

        public Builder setItems(final String[] items) {
            this.items = items;
            return this;
        }

        public Builder setCancelable(final boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Names the fragment that receives the result.
         */
        public Builder setListenerTag(final String tag) {
            this.listenerTag = tag;
            return this;
        }

        public Builder setTargetTag(final String tag) {
            return setListenerTag(tag);
        }

        /**
         * The extras handed back with the result.
         */
        public Builder setExtras(final Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Builder setArguments(final Bundle extras) {
            return setExtras(extras);
        }

        public AlertDialogFragment build() {
            final AlertDialogFragment fragment = new AlertDialogFragment();
            final Bundle args = new Bundle();
            args.putParcelable(ARG_BUILDER, this);
            fragment.setArguments(args);
            return fragment;
        }

        public AlertDialogFragment create() {
            return build();
        }

        public void show(final FragmentManager manager, final String tag) {
            build().show(manager, tag);
        }
    }
}
