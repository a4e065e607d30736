/*
 * Keeps a map overlay's markers in step with an adapter and shows an adapter-built popup above a
 * tapped marker. Subclasses fill the list in populateItems through addItem. ItemizedOverlay reads
 * that list back through size and createItem. AdapterDataObserver, registered in setAdapter,
 * rebuilds the list whenever the adapter changes.
 */
package com.ralnerex.android.xms.ui.location.overlay;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnerex.android.xms.ui.location.adapter.TemplatedArrayAdapter;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Overlay that manages a set of items and their adapter.
 * 
 */
public abstract class AdapterItemOverlay<T> extends ItemizedOverlay<OverlayItem> 
{
	protected MapView mapView;
	protected final int markerHeight;
	private final List<OverlayItem> items;
	private TemplatedArrayAdapter<T> adapter;
	SnippetListener snippetListener;

	public AdapterItemOverlay(MapView mapView, Drawable defaultMarker) 
	{
		super(defaultMarker);
		this.mapView = mapView;
		// Used to lift popups above the marker: with a 40 px marker the popup's bottom sits 35 px
		// above the item's point.
		this.markerHeight = defaultMarker.getIntrinsicHeight();
		this.items = new ArrayList<OverlayItem>();
		// Populating while the list is still empty makes size 0 valid before any adapter is set.
		populate();
	}

	protected abstract void populateItems();

	protected final void clearItems() 
	{
		items.clear();
	}

	protected final void addItem(OverlayItem item) 
	{
		items.add(item);
	}

	protected final BaseAdapter getAdapter() 
	{
		return adapter;
	}

	// lets the data observer reach the protected overlay methods
	final void resetLastFocusedIndex() 
	{
		setLastFocusedIndex(-1);
	}

	final void repopulate() 
	{
		populate();
	}

	public final void setAdapter(TemplatedArrayAdapter<T> adapter) 
	{
		this.adapter = adapter;
		// Each call registers another observer. The adapter must be set before a tap reaches
		// onTap, which uses it without a null check.
		adapter.registerDataSetObserver(new AdapterDataObserver(this));
	}

	@Override
	protected OverlayItem createItem(int index) 
	{
		return items.get(index);
	}

	@Override
	public int size() 
	{
		return items.size();
	}

	public final void setSnippetListener(SnippetListener snippetListener) 
	{
		this.snippetListener = snippetListener;
	}

	@Override
	protected boolean onTap(int index) 
	{
		final OverlayItem overlayItem = items.get(index);
		// The popup comes from the adapter row at the same index, so the item order must follow
		// the adapter order.
		final View templateView = adapter.buildRowView(index);
		adapter.detach();
		if (snippetListener != null)
		{
			// The click listener is installed only when a SnippetListener exists, because
			// SnippetClickListener calls it without checking.
			adapter.setActionListener(new SnippetClickListener(this, overlayItem));
		}

		MapView.LayoutParams mlp = new MapView.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				overlayItem.getPoint(), 0, -markerHeight + 5, // offset
				MapView.LayoutParams.BOTTOM_CENTER
		);
		mapView.addView(templateView, mlp);
		return true;
	}

	@Override
	public boolean onTap(GeoPoint point, MapView mapView) 
	{
		// A tap that hits no marker detaches the adapter. Either way the tap is reported as
		// handled.
		if (!super.onTap(point, mapView)) 
		{
			adapter.detach();
		}
		return true;
	}
}
