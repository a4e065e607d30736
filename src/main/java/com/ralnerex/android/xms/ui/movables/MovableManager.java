/*
 * Keeps the ordered list of Movables drawn over a background, with the last item topmost, because
 * moveToTop re-appends. Each add, remove and move notifies the registered MovableManagerListeners.
 * The background size is learned lazily by loading provider index -1. getWidth and getHeight load
 * that bitmap once and recycle it just to record its size, and they return 0 while the provider
 * yields null. Removing an item recycles its bitmap after the listeners are told, and clear
 * removes items one by one so each removal is reported.
 */
package com.ralnerex.android.xms.ui.movables;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Manages a list of Movable's plus the underlying bitmap so that it can be drawn
 */
public final class MovableManager implements Iterable<Movable> {

  /**
   * Order is draw order; the first item is the bottom and the last is the top.
   */
  private final LinkedList<Movable> items;
  private final BitmapProvider provider;
  /**
   * Null until a background bitmap has been loaded; after that it keeps the last known size.
   */
  private Point size;
  private final List<MovableManagerListener> listeners;

  public MovableManager(final BitmapProvider provider) {
    this.provider = provider;
    this.items = new LinkedList<>();
    this.listeners = new ArrayList<>();
  }

  /** Loads the background bitmap */
  public Bitmap loadBackground() {
    final Bitmap backgroundBitmap;
    // Index -1 requests the background. The caller owns the returned bitmap and must recycle it.
    backgroundBitmap = provider.loadBitmap(-1);
    if (backgroundBitmap != null) {
      size = new Point(backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
    }
    return backgroundBitmap;
  }

  /**
   * Loads the background only to fill in the size, then frees it straight away.
   */
  private void recycleBackground() {
    final Bitmap b = loadBackground();
    if (b != null) {
      b.recycle();
    }
  }

  public int getWidth() {
    if (size == null) {
      recycleBackground();
    }
    return size == null ? 0 : size.x;
  }

  public int getHeight() {
    if (size == null) {
      recycleBackground();
    }
    return size == null ? 0 : size.y;
  }

  public Rect getBounds() {
    return new Rect(0, 0, getWidth(), getHeight());
  }

  public void addListener(final MovableManagerListener listener) {
    listeners.add(listener);
  }

  public void addMovable(final Movable movable) {
    items.add(movable);
    for (MovableManagerListener listener : listeners) {
      listener.onMovableAdded(movable);
    }
  }

  /**
   * Items not in the list are ignored and no event is sent; otherwise the item is moved to the
   * end, making it drawn last.
   */
  public void moveToTop(Movable movable) {
    if (items.contains(movable)) {
      items.remove(movable);
      items.addLast(movable);
      for (MovableManagerListener listener : listeners) {
        listener.onMovableMoved(movable);
      }
    }
  }

  /**
   * Listeners are notified before the bitmap is recycled, so they can still see the item intact.
   * Unknown items are ignored.
   */
  public void removeMovable(final Movable movable) {
    if (items.contains(movable)) {
      items.remove(movable);
      for (MovableManagerListener listener : listeners) {
        listener.onMovableRemoved(movable);
      }
      if (movable.getBitmap() != null) {
        movable.getBitmap().recycle();
      }
    }
  }

  public boolean isEmpty() {
    return items.isEmpty();
  }

  @Override
  public Iterator<Movable> iterator() {
    return items.iterator();
  }

  public boolean containsStamp() {
    for (Movable r : items) {
      if (r instanceof StampMovable) {
        return true;
      }
    }
    return false;
  }

  /**
   * True when any item is a TypefaceTextMovable.
   */
  public boolean containsDrawable() {
    for (Movable r : items) {
      if (r instanceof TypefaceTextMovable) {
        return true;
      }
    }
    return false;
  }

  /**
   * Goes through removeMovable so every item triggers onMovableRemoved and has its bitmap
   * recycled.
   */
  public void clear() {
    while (!items.isEmpty()) {
      this.removeMovable(items.getFirst());
    }
  }

}
