package com.ralnerex.android.xms.ui.location.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.Collection;
import java.util.List;

/**
 * A generic template array adapter.
 * 
 * <p>
 * This can be used to build an adapter that uses a single layout definition where the view ids provided for the title, subtitle and action button match those defined
 * in the view.
 * 
 * <p>
 * To create an adapter that uses a custom layout, provide the <code>templateResId</code> for the parent layout and the <code>titleResourceId</code>, <code>subtitleResourceId</code> and
 * <code>actionButtonResourceId</code>that reference the ids in the custom layout that relate to the title, subtitle and action button views.
 * 
 * <p>
 * Notes:
 * <ul>
 * <li>The subtitle and action button ids should be set to <code>-1</code> to ignore them.</li>
 * <li>This only works for a single action button.</li>
 * </ul>
 * 
 * 
 * @param <T> The content type that this adapter should fill
 */
public abstract class TemplatedArrayAdapter<T> extends ArrayAdapter<T>
{

    /**
     * A single row view is inflated once and shared. Every buildRowView call rewrites and returns
     * this same view.
     */
    private final View root;

    private final TextView titleView;

    private final TextView subtitleView;

    private final Button actionButton;

    private final List<T> items;

    public TemplatedArrayAdapter(final Context context, final List<T> originalList, final int templateResId,
    final int titleResourceId, final int subtitleResourceId, final int actionButtonResourceId)
    {
        // The title id also goes to ArrayAdapter, which fills that TextView when its own getView
        // builds rows.
        super(context, templateResId, titleResourceId, originalList);
        // This is the same list ArrayAdapter holds, so changes made in replaceItems change the
        // adapter's contents.
        this.items = originalList;

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent. Call detach before adding it to a different parent.
        root = inflater.inflate(templateResId, null);

        titleView = (TextView) root.findViewById(titleResourceId);

        // -1 disables the subtitle, and getSubtitle is then never called.
        if (subtitleResourceId != -1)
        {
            subtitleView = (TextView) root.findViewById(subtitleResourceId);
        }
        else
        {
            subtitleView = null;
        }

        // -1 means there is no action button, and setActionListener then does nothing.
        if (actionButtonResourceId != -1)
        {
            actionButton = (Button) root.findViewById(actionButtonResourceId);
        }
        else
        {
            actionButton = null;
        }
    }

    /**
     * Use the template to create a title, subtitle (optional) and button row.
     * 
     * @param index The position / index of the row being generated
     * @return The view representing the row.
     */
    public final View buildRowView(final int index)
    {
        // Returns the shared root, so any row returned earlier now shows this index's text.
        titleView.setText(getTitle(index));
        if (subtitleView != null)
        {
            subtitleView.setText(getSubtitle(index));
        }
        return root;
    }

    /**
     * Remove this views parent (to reuse in another list, etc).
     */
    public final void detach()
    {
        // Remove the root from it's parent (if it needs to be reused)
        if (root.getParent() != null)
        {
            ((ViewGroup) root.getParent()).removeView(root);
        }
    }

    /**
     * Sets the click listener of the action button, if there is one.
     */
    public final void setActionListener(final View.OnClickListener listener)
    {
        if (actionButton != null)
        {
            actionButton.setOnClickListener(listener);
        }
    }

    /**
     * Extracts, generates or retrieves the text to use as the title for a list template titled at position / index.
     * 
     * <p>
     * This method will be called repeatedly for each row that is rendered in the list, so the tasks performed by this method should be light weight.
     * 
     * @param position The position / index of the row being generated
     * @return The text to use as the list row title
     */
    protected abstract String getTitle(int position);

    /**
     * Extracts, generates or retrieves the text to use as the subtitle for a list template titled at position / index.
     * 
     * <p>
     * This method will be called repeatedly for each row that is rendered in the list, so the tasks performed by this method should be light weight.
     * 
     * @param position The position / index of the row being generated
     * @return The text to use as the list row subtitle
     */
    protected abstract String getSubtitle(int position);

    /**
     * Replace the entire list of available items with the supplied items.
     * 
     * @param newItems New items
     */
    protected final void replaceItems(final Collection<T> newItems)
    {
        // Cleared and refilled in place rather than replaced, so the list stays shared with
        // ArrayAdapter. An empty collection leaves the adapter empty.
        items.clear();
        for (T item : newItems)
        {
            items.add(item);
        }
        // Listeners are notified only once, after all items are added.
        notifyDataSetChanged();
    }
}
