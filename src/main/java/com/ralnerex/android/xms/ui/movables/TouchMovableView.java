/*
 * Android view that draws one Movable's bitmap, scaled by the movable's scale times a zoom factor
 * and rotated about its center. The bitmap is drawn fully opaque inside the parent's movable
 * bounds and faint outside them, and a dashed outline animates while the view is selected. Touches
 * run a three-state machine. One finger drags: the position is converted to unzoomed coordinates
 * and passed to movable.setPosition, whose onPositionChanged callback moves the drawing center.
 * Two fingers scale and rotate through scaleBy and rotateBy and then rebuild the cached bitmap. A
 * long press is posted on down and cancelled by movement, a second finger or lifting. The parent
 * must be a MovableViewContainer.
 */
package com.ralnerex.android.xms.ui.movables;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.ralnerex.util.Log2;

/**
 * Takes care of the touch interaction with a movable as well as to handle basic rendering
 */
public final class TouchMovableView extends MovableView {

  /**
   * Static and overwritten by every constructor with 60 dp in pixels, e.g. 120 at density 2; it
   * pads the hit area and the outline beyond the bitmap.
   */
  private static int handleRadius;

  /**
   * Dash of 10 px on and 5 px off; the phase advances each frame while the view is selected.
   */
  private static float[] dashPattern = { 10, 5, 10, 5 };
  private static boolean dashEnabled = true;
  /**
   * Scaled copy of the movable's bitmap. cachedIsSource is true when createBitmap handed back the
   * movable's own bitmap, which then must not be recycled here.
   */
  private Bitmap cachedBitmap;
  private boolean cachedIsSource;
  private MovableListener touchListener;
  /**
   * Screen position of the last ACTION_DOWN, used for the 7 px long-press slop.
   */
  private float downRawX;
  private float downRawY;
  /**
   * Package-visible so LongClickRunnable can read it.
   */
  View.OnLongClickListener longClickListener;
  private final static int STATE_IDLE = 1;
  private final static int STATE_DRAGGING = 2;
  private final static int STATE_PINCHING = 3;
  private int touchState = STATE_IDLE;
  private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
  private final Paint outlinePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
  private final Paint strokePaint = new Paint();
  /**
   * Multiplies unzoomed movable coordinates into view pixels.
   */
  private float sizeFactor = 1;
  /**
   * Vector from the finger to the bitmap center at grab time, so dragging does not snap the center
   * under the finger.
   */
  private final PointF grabOffset = new PointF();
  private PointF pinchVector = new PointF();
  /**
   * Null between pinches, so the first sample of a pinch has itself as baseline, giving scale 1
   * and rotation 0.
   */
  private PointF previousPinchVector = null;
  /**
   * -1 when no finger is being tracked.
   */
  private int pointerId = -1;
  private int dashPhase = 0;

  private final Runnable longPressRunnable = new LongClickRunnable(this);

  /**
   * Bitmap center in view pixels; it changes only in onPositionChanged.
   */
  private PointF center; // rotation center
  private final PointF origin;
  private boolean draggable;

  public TouchMovableView(Context ctx, Movable m, final float zoomFactor, final PointF paperOffset) {
    super(ctx, m);
    DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
    handleRadius = (int) (60 * metrics.density);

    // bitmap paints:
    this.paint.setAntiAlias(true);
    this.paint.setDither(true);
    outlinePaint.setAntiAlias(true);
    outlinePaint.setDither(true);
    // Alpha 34 of 255 makes the part drawn outside the clip bounds faint.
    outlinePaint.setAlpha(34);

    // stroke paint:
    strokePaint.setColor(Color.argb(235, 74, 138, 255));
    strokePaint.setAntiAlias(true);
    strokePaint.setDither(true);
    strokePaint.setStrokeWidth(2.0f);
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setStrokeJoin(Paint.Join.ROUND);
    strokePaint.setStrokeCap(Paint.Cap.ROUND);

    center = new PointF(0, 0);
    this.sizeFactor = zoomFactor;
    this.origin = paperOffset;
    draggable = true;
  }

  public void setTouchListener(MovableListener t) {
    this.touchListener = t;
  }

  /**
   * Stores the listener instead of passing it to View, so long clicks come only from the posted
   * LongClickRunnable.
   */
  @Override
  public void setOnLongClickListener(View.OnLongClickListener listener) {
    this.longClickListener = listener;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Takes the size part of both specs whatever their mode, so the view fills the space offered.
    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onDraw(final Canvas canvas) {
    // center x and y are the CENTER of the movable bitmap - so we have to compute the top left corner:
    final int x = (int) (center.x - (getBitmap().getWidth() / 2));
    final int y = (int) (center.y - (getBitmap().getHeight() / 2));

    // The cast fails unless the parent is a MovableViewContainer.
    final RectF clipRegion = ((MovableViewContainer) getParent()).getMovableBounds();

    if (isSelected()) {
      if (dashEnabled) {
        // A new phase each frame plus the invalidate below keeps redrawing for as long as the view
        // is selected, which makes the dashes crawl.
        strokePaint.setPathEffect(new DashPathEffect(dashPattern, dashPhase++));
        // need to invalidate to force another draw pass in order to apply the dash animation:
        invalidate();
      }

      // From API 15 the outline is drawn with a canvas rotation; below that, getHitPath is used,
      // which rotates only the rectangle shape.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {

        canvas.save();
        canvas.rotate(movable.getRotation(), this.center.x, this.center.y);

        // compute outline path:
        Path path = new Path();
        // Shape 1 gives a circle of half the bitmap width plus handleRadius, e.g. 100 + 120 = 220.
        // Shape 2 gives the padded hit rectangle. Any other value leaves the path empty.
        switch (movable.getShape()) {
          case 1:
            path.addCircle(center.x, center.y, getBitmap().getWidth() / 2 + handleRadius, Path.Direction.CW);
            break;
          case 2:
            path.addRect(new RectF(getHitRect()), Path.Direction.CW);
            break;
        }

        canvas.drawPath(path, strokePaint);

        canvas.restore();
      } else {
        // rotated
        canvas.drawPath(getHitPath(), strokePaint);
      }
    }

    // DRAW INSIDE CLIP REGION:
    canvas.save();
    // The part inside the container bounds uses the full paint, and the DIFFERENCE pass below
    // redraws only the part outside with the faint paint.
    canvas.clipRect(clipRegion, Region.Op.INTERSECT);
    canvas.rotate(movable.getRotation(), this.center.x, this.center.y);
    canvas.drawBitmap(getBitmap(), x, y, paint);
    canvas.restore();

    // DRAW OUTSIDE CLIP REGION:
    canvas.save();
    canvas.clipRect(clipRegion, Region.Op.DIFFERENCE);
    canvas.rotate(movable.getRotation(), this.center.x, this.center.y);
    canvas.drawBitmap(getBitmap(), x, y, outlinePaint);
    canvas.restore();
  }

  private Bitmap getBitmap() {
    if (cachedBitmap == null) {
      cachedBitmap = createScaledBitmap();
    }
    return cachedBitmap;
  }

  /**
   * Frees the old copy unless it is the movable's own bitmap, then builds one for the current
   * scale.
   */
  private void rebuildBitmap() {
    if (cachedBitmap != null) {
      if (!cachedIsSource) {
        cachedBitmap.recycle();
      }
      cachedBitmap = null;
    }
    cachedBitmap = createScaledBitmap();
  }

  private Bitmap createScaledBitmap() {
    final Bitmap source = movable.getBitmap();
    int width = source.getWidth();
    int height = source.getHeight();

    Matrix matrix = new Matrix();
    // E.g. movable scale 0.5 with zoom 2 gives 1; an unchanged size can make createBitmap return
    // the source itself, which cachedIsSource records.
    float scale = movable.getScale() * this.sizeFactor;
    matrix.postScale(scale, scale);

    final Bitmap result = Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);
    cachedIsSource = result == source;
    return result;
  }

  /**
   * Padded by half handleRadius on each side; e.g. a 200x100 bitmap with radius 120 gives half
   * extents 160 and 110, so a 320x220 rectangle around center.
   */
  private Rect getHitRect() {
    // compute the half extents of the hit rectangle:
    int halfWidth = getBitmap().getWidth() / 2 + handleRadius / 2;
    int halfHeight = getBitmap().getHeight() / 2 + handleRadius / 2;

    int left = (int) (this.center.x - halfWidth);
    int top = (int) (this.center.y - halfHeight);
    int right = (int) (this.center.x + halfWidth);
    int bottom = (int) (this.center.y + halfHeight);

    return new Rect(left, top, right, bottom);
  }

  /**
   * Padded hit shape used while the view is selected. A circle needs no rotation; the rectangle is
   * rotated. Other shapes return an empty path, which contains no point.
   */
  private Path getHitPath() {
    final Path hitPathCircle = new Path();
    Path hitPath = hitPathCircle;

    switch (movable.getShape()) {
      case 1:
        hitPath = hitPathCircle;
        hitPathCircle.addCircle(center.x, center.y, getBitmap().getWidth() / 2 + handleRadius, Path.Direction.CW);
        break;

      case 2:
        hitPath = buildRotatedPath(getHitRect());
        break;
    }
    return hitPath;
  }

  /**
   * Unpadded and unrotated bitmap bounds, used for the unselected hit test and for grab offsets.
   */
  private Rect getBitmapRect() {
    int left = (int) (this.center.x - (getBitmap().getWidth() / 2));
    int top = (int) (this.center.y - (getBitmap().getHeight() / 2));
    int right = left + getBitmap().getWidth();
    int bottom = top + getBitmap().getHeight();

    return new Rect(left, top, right, bottom);
  }

  /**
   * Builds a rectangular Path from the specified rectangle and applies the movable's current rotation to it
   */
  private Path buildRotatedPath(final Rect _rect) {
    RectF rect = new RectF(_rect);
    Path path = new Path();
    path.addRect(rect, Path.Direction.CW);
    Matrix matrix = new Matrix();
    // Rotates about the rectangle's own center, which matches the drawing center apart from
    // integer rounding.
    matrix.postRotate(movable.getRotation(), _rect.exactCenterX(), _rect.exactCenterY());
    path.transform(matrix);
    return path;
  }

  /**
   * Unselected views accept a touch only on the rotated bitmap itself, with no padding.
   */
  private boolean hitTest(MotionEvent ev) {

    final Path path;
    path = buildRotatedPath(getBitmapRect());
    final Region rgn = pathToRegion(path);

    return rgn.contains((int) ev.getX(), (int) ev.getY());
  }

  private static Region pathToRegion(Path pth) {
    RectF rect = new RectF();
    pth.computeBounds(rect, true);
    Region rgn = new Region();
    // Region.setPath needs a clip region; the path's own bounds keep the whole path.
    rgn.setPath(pth, new Region((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom));
    return rgn;
  }

  /**
   * Selected views also accept touches on the padding around the bitmap.
   */
  private boolean hitTestPoint(int x, int y) {
    Path path = getHitPath();
    Region rgn = pathToRegion(path);
    return rgn.contains(x, y);
  }

  public void cancelLongPress() {
    super.cancelLongPress();
    // Also drops this view's own posted runnable, which the framework's cancel does not know
    // about.
    removeCallbacks(longPressRunnable);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Stays 0 on the early exits, so the event is declined and can reach views beneath.
    int ret = 0;
    int action = event.getAction();
    // only pass on the event if a point is touched:
    if (touchState == STATE_IDLE) {

      // in selected mode we're using a simple radius approach
      if (isSelected()) {
        // A selected view touched outside its padded shape deselects itself and declines the
        // event.
        if (!hitTestPoint((int) event.getX(), (int) event.getY())) {
          // only try again deselection if not dragging at the moment
          setSelected(false);
          return ret == 1 ? true : false;
        }
      } else {
        // An unselected view missed on its bitmap declines the event.
        if (!hitTest(event)) {
          // execute a redraw in order to promote the state change in the bitmap:
          invalidate();
          return ret == 1 ? true : false;
        }
      }
    }

    // Past this point the view handles the whole gesture.
    switch (event.getAction() & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN: {
        // calculate the change offset which has to be applied to a movable in order to be centered subsequently to a
        // drag:
        grabOffset.x = this.getBitmapRect().exactCenterX() - event.getX();
        grabOffset.y = this.getBitmapRect().exactCenterY() - event.getY();

        downRawX = event.getRawX();
        downRawY = event.getRawY();

        touchState = STATE_DRAGGING;
        if (touchListener != null) {
          touchListener.onChanged();
        }

        // The long press is armed only when the finger lands on the bitmap, not just on the
        // padding. Cancelling first leaves at most one pending post.
        if (hitTest(event)) {
          // cancel's long press when dragging:
          cancelLongPress();
          postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
        }

        // if a new pick is detected we make this component the selected one:
        setSelected(true);
        pointerId = event.getPointerId(0);
      }
      break;
      case MotionEvent.ACTION_UP: {
        // A lift after a drag or pinch keeps the selection, and so does a lift while unselected; a
        // lift while idle and already selected clears it.
        if (touchState != STATE_IDLE) {
          ret = 1;
          touchState = STATE_IDLE;
        } else if (!isSelected()) {
          ret = 1;
        }

        setSelected(ret == 1 ? true : false);

        cancelLongPress();
        touchState = STATE_IDLE;
        if (touchListener != null) {
          touchListener.onMoveItem(this, event.getRawX(), event.getRawY());
        }
        pointerId = -1;
      }
      break;
      case MotionEvent.ACTION_MOVE: {
        // When not draggable, moves are ignored entirely, pinches included.
        if (!draggable) {
          break;
        }

        if (touchState == STATE_DRAGGING) {
          if (touchListener != null) {
            touchListener.onMove(event.getRawX(), event.getRawY());
          }

          // The finger plus grabOffset gives the center; subtracting half the zoomed size gives
          // the top-left, and subtracting origin gives paper pixels. E.g. 290 + 10 - 100*2/2 - 50
          // = 150, stored as 75.
          float xx = event.getX() + grabOffset.x - movable.getWidth2() * sizeFactor / 2f - origin.x;
          float yy = event.getY() + grabOffset.y - movable.getHeight2() * sizeFactor / 2f - origin.y;
          float cornerX = origin.x + xx;
          float cornerY = origin.y + yy;

          // is the drag to be allowed?
          final RectF movablePixelRect = new RectF(cornerX, cornerY, cornerX + getBitmap().getWidth(), cornerY
            + getBitmap().getHeight());

          // allowed:
          MovableViewContainer parent = (MovableViewContainer) getParent();

          Rect clipRect = new Rect();
          parent.getDrawingRect(clipRect);
          // A move is accepted only while the bitmap's center stays inside the parent's drawing
          // rect.
          if (clipRect.contains((int) movablePixelRect.centerX(), (int) movablePixelRect.centerY())) {
            // convert back to unzoomed coordinates
            movable.setPosition((int) (xx / sizeFactor), (int) (yy / sizeFactor));
          }
          // not allowed -> update offset
          else {
            // A refused move re-bases the offset on the current center, so the item does not jump
            // when the finger comes back.
            grabOffset.x = this.getBitmapRect().exactCenterX() - event.getX();
            grabOffset.y = this.getBitmapRect().exactCenterY() - event.getY();
          }

        } else if (event.getPointerCount() == 2) {
          PointF pointLeft = new PointF(event.getX(0), event.getY(0));
          PointF pointRight = new PointF(event.getX(1), event.getY(1));
          pinchVector = new PointF(pointRight.x - pointLeft.x, pointRight.y - pointLeft.y);
          if (previousPinchVector == null) {
            previousPinchVector = pinchVector;
          }
          float beforeLength = FloatMath.sqrt(previousPinchVector.x * previousPinchVector.x + previousPinchVector.y
            * previousPinchVector.y);
          float afterLength = FloatMath.sqrt(pinchVector.x * pinchVector.x + pinchVector.y * pinchVector.y);
          // E.g. a finger gap growing from 100 to 120 px gives 1.2, which scaleBy then clamps.
          float scale = afterLength / beforeLength;
          movable.scaleBy(scale);

          // atan2(x, -y) measures the finger line's angle; the change is applied in degrees.
          float angleBefore = (float) Math.atan2(previousPinchVector.x, -previousPinchVector.y);
          float angleAfter = (float) Math.atan2(pinchVector.x, -pinchVector.y);
          float rotation = angleAfter - angleBefore;
          movable.rotateBy((float) Math.toDegrees(rotation));
          // Scale is baked into the cached bitmap, while rotation is applied at draw time.
          rebuildBitmap();
          previousPinchVector = pinchVector;
        } else {
          Log2.logError("View", "Invalid pointers count: " + event.getPointerCount());
        }

        // cancel the long press once the finger moved far enough:
        if (Math.abs(event.getRawX() - downRawX) > 7.0f || Math.abs(event.getRawY() - downRawY) > 7.0f) {
          cancelLongPress();
        }
      }

      break;
      case MotionEvent.ACTION_POINTER_DOWN: {
        // Further moves take the pinch branch until a pointer lifts.
        touchState = STATE_PINCHING;
        if (touchListener != null) {
          touchListener.onMoveItem(this, event.getRawX(), event.getRawY());
        }

        cancelLongPress();
      }

      break;
      case MotionEvent.ACTION_POINTER_UP: {
        // Clears the baseline so the next pinch starts from scale 1 and rotation 0.
        previousPinchVector = null;

        int index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerIdReleased = event.getPointerId(index);
        // If the tracked finger lifted, the other of the first two pointers takes over, but only
        // if it lies on the hit shape; otherwise the gesture ends.
        if (pointerIdReleased == pointerId) {
          int srcIndex = index == 0 ? 1 : 0;
          if (hitTestPoint((int) event.getX(srcIndex), (int) event.getY(srcIndex))) {

            // calculate the change offset which has to be applied to a movable in order to be centered subsequently
            // to a drag:
            grabOffset.x = this.getBitmapRect().exactCenterX() - event.getX(srcIndex);
            grabOffset.y = this.getBitmapRect().exactCenterY() - event.getY(srcIndex);

            pointerId = event.getPointerId(srcIndex);

            touchState = STATE_DRAGGING;
            if (touchListener != null) {
              touchListener.onChanged();
            }

            break;
          } else {
            // this implies a deselection
            touchState = STATE_IDLE;
            if (touchListener != null) {
              touchListener.onMoveItem(this, event.getRawX(), event.getRawY());
            }
            pointerId = -1;
            // we'll wait for next DOWN event
            break;
          }
        }

        // A different finger lifted, so the drag resumes with the other of the first two pointers
        // as reference.
        int srcIndex = index == 0 ? 1 : 0;
        grabOffset.x = this.getBitmapRect().exactCenterX() - event.getX(srcIndex);
        grabOffset.y = this.getBitmapRect().exactCenterY() - event.getY(srcIndex);
        touchState = STATE_DRAGGING;
        if (touchListener != null) {
          touchListener.onChanged();
        }

      }
      break;
      default:
        break;
    }

    // Claims every event that passed the filter so the rest of the gesture keeps arriving.
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onPositionChanged(int x, int y) {
    // set to the CENTER of the movable's bitmap to make use of android's rotation center
    this.center.x = origin.x + (movable.getWidth2() / 2 + x) * sizeFactor;
    this.center.y = origin.y + (movable.getHeight2() / 2 + y) * sizeFactor;
    invalidate();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onScaleChanged() {
    // Only redraws; the cached bitmap is rebuilt by the pinch branch or by onBitmapChanged.
    invalidate();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onRotationChanged() {
    invalidate();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onBitmapChanged() {
    // The source changed, so the scaled copy is rebuilt before the redraw.
    rebuildBitmap();
    invalidate();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Movable getMovable() {
    return movable;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setSelected(boolean selected) {
    super.setSelected(selected);
    if (selected) {
      // Moves the movable to the end of the manager's list, which notifies onMovableMoved.
      movable.bringToFront();
    }
    invalidate();
  }

  /**
   * When false, ACTION_MOVE is ignored, so neither drag nor pinch applies.
   */
  public void setDraggable(boolean b) {
    draggable = b;
  }

}
