/*
 * Base screen for registration steps. Subclasses pass an icon, a title, a content layout and
 * whether submit starts enabled; this class inflates the shared register layout, puts the content
 * layout into its holder and attaches listeners to the back and submit buttons. One managed
 * dialog, id 1, shows the title and message given to showMessageDialog. Those strings are saved
 * and restored with the instance state, so the dialog text survives recreation.
 */
package com.ralnerex.android.xms.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.ui.base.ActionBarActivity;

public abstract class AbstractRegisterActivity extends ActionBarActivity {

    protected static final String tag = AbstractRegisterActivity.class.getSimpleName();


    /**
     * Both start empty. A restore from a bundle without the keys makes them null, and then
     * onPrepareDialog and onSaveInstanceState ignore them.
     */
    String title = "";
    String message = "";
    private Button submitButton;

    private final int iconResId;
    private final int titleResId;
    private final int contentLayoutResId;
    /**
     * Applied again in every onResume.
     */
    private final boolean buttonEnabled;

    protected AbstractRegisterActivity(int iconResId, int titleResId, int contentLayoutResId, boolean buttonEnabled) {
        this.iconResId = iconResId;
        this.titleResId = titleResId;
        this.contentLayoutResId = contentLayoutResId;
        this.buttonEnabled = buttonEnabled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The shared layout must contain every id looked up below. Because a root is passed, the
        // subclass content is inflated as a child of contentholder.
        setContentView(R.layout.register);

        final ImageView imgView = ((ImageView)findViewById(R.id.defaultregisterimage));
        imgView.setImageResource(iconResId);

        TextView tView = ((TextView)findViewById(R.id.registertitle));
        tView.setText(titleResId);

        findViewById(R.id.buttonback).setOnClickListener(new RegisterClickListener(this));

        submitButton = ((Button)findViewById(R.id.buttonsubmit));
        submitButton.setOnClickListener(new RegisterClickListener2(this));

        final ViewGroup contentHolder = (ViewGroup)findViewById(R.id.contentholder);
        getLayoutInflater().inflate(contentLayoutResId, contentHolder);

        // Restored here as well as in onRestoreInstanceState, so the fields are already set when
        // subclass onCreate code runs after super.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("TITLE");
            message = savedInstanceState.getString("MSG");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets the button to the constructor setting each time the screen resumes, overriding
        // any change made while it was away.
        submitButton.setEnabled(buttonEnabled);
    }

    /**
     * Exposes the submit button so subclasses can change its state.
     */
    protected final Button onShown(){
        return submitButton;
    }

    protected void onBeforeSubmit() {
    }

    protected abstract void doRegister();

    protected final void showMessageDialog(String newTitle, String newMessage) {
        title = newTitle;
        message = newMessage;

        // onCreateDialog builds dialog 1 only once, but onPrepareDialog runs on every show, so new
        // text appears even on a reused dialog.
        showDialog(1);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch(id) {
        case 1:
            // If either value is null, the dialog keeps its earlier text, which is HELP with an
            // empty message at first.
            if((title != null)&&(message != null)) {
                dialog.setTitle(title);
                ((android.app.AlertDialog) dialog).setMessage(message);
            }
            break;
        default:
            super.onPrepareDialog(id, dialog);
            break;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog = null;

        switch(id) {
        case 1:
            AlertDialog.Builder dialogBuilder =
            new AlertDialog.Builder(this)
            .setTitle("HELP")
            .setMessage("")
            .setIcon(android.R.drawable.ic_dialog_info)
            .setPositiveButton(R.string.ok, new AbstractRegisterResetListener(this));

            // setIconAttribute needs API 11, so older devices keep the ic_dialog_info icon set
            // above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                dialogBuilder
                .setIconAttribute(android.R.attr.alertDialogIcon);
            }

            dialog = dialogBuilder
            .create();
            break;

        default:
            break;
        }

        // Other ids go to the framework's default.
        return dialog == null? super.onCreateDialog(id): dialog;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        title = savedInstanceState.getString("TITLE");
        message = savedInstanceState.getString("MSG");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The two strings are saved only as a pair; if either is null, neither key is written.
        if((message != null)&&(title != null)) {
            outState.putString("MSG", message);
            outState.putString("TITLE", title);
        }

        super.onSaveInstanceState(outState);
    }
}
