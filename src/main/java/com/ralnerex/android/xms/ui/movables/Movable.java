/*
 * Model of one item placed over a background whose size comes from MovableManager: it holds
 * position, scale, rotation, shape, label and category, while subclasses supply the bitmap and the
 * scaled size. Every setter that changes scale, position, rotation or bitmap reports to a single
 * MovableListener2, if one is set. Scale starts at the sentinel -1 and is filled in on the first
 * getScale call by fitting the bitmap into the manager's size. Draw order is left to the manager,
 * through bringToFront.
 */
package com.ralnerex.android.xms.ui.movables;

import android.graphics.Bitmap;

import com.ralnerex.android.xms.ui.SelectStampActivity;

public abstract class Movable {

	/**
	 * -1 means not yet computed; getScale replaces it with the fit scale.
	 */
	private float scale = -1f;
	private float rotation = 0f;
	/**
	 * 1 draws and hit-tests as a circle in TouchMovableView, and 2 as a rectangle.
	 */
	private int shape = 1;

	/**
	 * Top-left corner in unzoomed background coordinates.
	 */
	private int posX, posY;

	protected final MovableManager manager;

	private MovableListener2 listener;

	private final String label;

	private final SelectStampActivity.StampCategory category;

	public Movable(final MovableManager manager, int x, int y, String text,
			SelectStampActivity.StampCategory category) {
		this.posX = x;
		this.posY = y;
		this.manager = manager;
		this.label = text;
		this.category = category;
	}

	public final void setShape(int shape) {
		this.shape = shape;
	}

	protected float getMaxScale() {
		return 1f;
	}

	protected float getMinScale() {
		return 0.3f;
	}

	public final int getShape() {
		return shape;
	}

	public final int getY() {
		return posY;
	}

	public final int getX() {
		return posX;
	}

	abstract public int getWidth2();

	abstract public int getHeight2();

	public final float getScale() {
		if (scale == -1f) {
			computeFitScale();
		}
		return scale;
	}

	/**
	 * Unlike scaleBy, the value is stored as given, with no clamping to the min and max.
	 */
	public final void setScale(float scale) {
		this.scale = scale;
		notifyScaleChanged();
	}

	/**
	 * Multiplies, then clamps to [getMinScale, getMaxScale], which is [0.3, 1] by default; e.g.
	 * 0.8 times 1.5 gives 1.2, which is clamped to 1.
	 */
	public final void scaleBy(float scale) {
		this.scale *= scale;
		this.scale = Math.min(this.scale, getMaxScale());
		this.scale = Math.max(this.scale, getMinScale());

		notifyScaleChanged();
	}

	abstract public Bitmap getBitmap();

	public final void setListener(MovableListener2 listener) {
		this.listener = listener;
	}

	/** Always returns true */
	public final boolean setPosition(int x, int y) {
		int oldX = posX;
		int oldY = posY;
		this.posY = y;
		this.posX = x;
		if (listener != null) {
			listener.onPositionChanged(x, y);
		}
		return true;
	}

	public final float getRotation() {
		return rotation;
	}

	public final void rotateBy(float angle) {
		rotation += angle;
		if (listener != null) {
			listener.onRotationChanged();
		}
	}

	public final void bringToFront() {
		manager.moveToTop(this);
	}

	protected final void notifyBitmapChanged() {
		if (listener != null) {
			listener.onBitmapChanged();
		}
	}

	private void notifyScaleChanged() {
		if (listener != null) {
			listener.onScaleChanged();
		}
	}

	/**
	 * Each ratio is the smaller dimension over the larger, so it never exceeds 1; e.g. a 200x100
	 * bitmap on an 800x600 background gives min(0.25, 0.167) = 0.167. Needs a non-null bitmap.
	 */
	protected void computeFitScale() {
		Bitmap bmp = getBitmap();

		int innerWidth = Math.min(bmp.getWidth(), manager.getWidth());
		int outterWidth = Math.max(bmp.getWidth(), manager.getWidth());

		int innerHeight = Math.min(bmp.getHeight(), manager.getHeight());
		int outterHeight = Math.max(bmp.getHeight(), manager.getHeight());

		float horizontalScale = (float) innerWidth / (float) outterWidth;
		float verticalScale = (float) innerHeight / (float) outterHeight;

		this.scale = Math.min(horizontalScale, verticalScale);
	}

	/**
	 * Uses the scaled size; e.g. manager width 800 and getWidth2 of 200 give x = 300.
	 */
	public final void center() {
		setPosition((manager.getWidth() - this.getWidth2()) / 2,
				(manager.getHeight() - this.getHeight2()) / 2);
	}

	public final String getLabel() {
		return label;
	}

	public final SelectStampActivity.StampCategory getCategory() {
		return category;
	}

}
