package com.ralnerex.android.xms.ui.movables;

/**
 * Receives change notices and scale and rotation updates.
 */
public interface MovableListener
{
    void onChanged();

    void onMove(float scale, float rotation);

    void onMoveItem(MovableView movableView, float scale, float rotation);
}
