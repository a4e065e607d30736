/*
 * Loads the widget descriptors from the client router and passes the list to the widget list
 * activity for display.
 */
package com.ralnerex.android.xms.ui;

import java.util.List;

import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.helpers.ActivityHolder;
import com.ralnerex.android.xms.helpers.DialogTask;

final class WidgetListLoadTask extends DialogTask {
    final WidgetListActivity activity;
    final XmsControl app;

    WidgetListLoadTask(WidgetListActivity widgetlistactivity, ActivityHolder s, String s1, XmsControl xmscontrol)
    {
        super(s, s1);
        this.activity = widgetlistactivity;
        this.app = xmscontrol;
    }

    @Override
    protected final Object doInBackground(Object aobj[])
    {
        return this.app.getClientRouter().getWidgetDescriptors();
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        List list = (List)obj;
        // The parent's onPostExecute runs before the list is shown; the list is not checked for
        // null before it is passed on.
        super.onPostExecute(list);
        this.activity.showWidgets(list);
    }
}
