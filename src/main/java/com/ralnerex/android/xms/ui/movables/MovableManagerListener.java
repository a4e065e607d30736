/*
 * Callbacks MovableManager fires after an item is added, removed or moved to the top.
 */
package com.ralnerex.android.xms.ui.movables;

public interface MovableManagerListener {

	void onMovableAdded(Movable movable);

	void onMovableRemoved(Movable movable);

	void onMovableMoved(Movable movable);

}
