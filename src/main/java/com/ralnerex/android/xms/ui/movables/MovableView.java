/*
 * Base for views that show one Movable and act as its MovableListener2; the movable is fixed at
 * construction.
 */
package com.ralnerex.android.xms.ui.movables;

import android.content.Context;
import android.view.View;

public abstract class MovableView extends View implements MovableListener2 {

  protected final Movable movable;

  public MovableView(final Context context, final Movable movable) {
    super(context);
    this.movable = movable;
  }

  public Movable getMovable() {
    return movable;
  }

}
