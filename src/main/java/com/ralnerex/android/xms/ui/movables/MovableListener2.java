/*
 * Callbacks a Movable fires after its scale, position, bitmap or rotation change.
 */
package com.ralnerex.android.xms.ui.movables;

public interface MovableListener2 {

	void onScaleChanged();

	void onPositionChanged(int x, int y);

	void onBitmapChanged();

	void onRotationChanged();

}
