/*
 * Lists the widget descriptors known to the client router and opens WidgetActivity in create mode
 * for the one picked, passing along the CONTACT_ID extra this screen was started with. Descriptors
 * already loaded are shown at once; otherwise a cancellable WidgetListLoadTask loads them with a
 * loading_widgets message. A RESULT_OK from the launched screen closes this list.
 */
package com.ralnerex.android.xms.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.adapters.WidgetDescriptorAdapter;
import com.ralnerex.android.xms.helpers.DialogTask;
import com.ralnerex.android.xms.ui.base.ActionBarActivity;
import com.ralnerex.android.xms.ui.widget.WidgetCreateFragment;
import com.ralnerex.sdk.model.WidgetDescriptor;

import java.util.List;

public class WidgetListActivity extends ActionBarActivity implements AdapterView.OnItemClickListener {

    private ListView listView;
    /**
     * The CONTACT_ID extra from the launching intent, passed on unchanged with each widget
     * creation.
     */
    private String contactId;

    /** Shows the loaded widget descriptors in the given activity. */
    static void deliverWidgets(WidgetListActivity activity, List<WidgetDescriptor> widgetDescriptors) {
        activity.showWidgets(widgetDescriptors);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        contactId = getIntent().getStringExtra("CONTACT_ID");

        setContentView(R.layout.activity_widget_list);
        listView = (ListView) findViewById(android.R.id.list);
        // The empty view shows until showWidgets sets an adapter with descriptors.
        listView.setEmptyView(findViewById(android.R.id.empty));
        listView.setOnItemClickListener(this);

        final XmsControl control = XmsControl.getInstance();

        if (control.getClientRouter().isWidgetsLoaded()) {
            final List<WidgetDescriptor> widgets = control.getClientRouter().getWidgetDescriptors();
            showWidgets(widgets);
        } else {
            final WidgetListLoadTask widgetListLoadTask = new WidgetListLoadTask(this, DialogTask.createActivityHolder
                    (this), getString(R.string.loading_widgets), control);
            widgetListLoadTask.setCancellable(true);
            widgetListLoadTask.execute();
        }
    }

    /**
     * A null list is ignored, leaving the current adapter or the empty view as it is; a non-null
     * list replaces the adapter.
     */
    void showWidgets(final List<WidgetDescriptor> widgetDescriptors) {
        if (widgetDescriptors != null) {
            final WidgetDescriptorAdapter adapter = new WidgetDescriptorAdapter(this, widgetDescriptors);
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The item is cast to WidgetDescriptor, so the adapter must hold only descriptors.
        final WidgetDescriptor desc = (WidgetDescriptor) adapterView.getItemAtPosition(position);
        final String contactId = this.contactId;

        // Request code 0; onActivityResult does not check it.
        startActivityForResult(new Intent(getApplicationContext(), WidgetActivity.class)
                        .putExtra(WidgetCreateFragment.DESCRIPTOR_ARG, desc)
                        .putExtra("CONTACT_ID", contactId)
                        .setAction("com.ralnerex.android.xms.ui.WidgetActivity.ACTION_CREATE"),
                0
        );

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK finishes this list, whatever the request code, so once WidgetActivity
        // reports success this screen closes too.
        if (resultCode == RESULT_OK) {
            finish();
        }
    }
}
