/*
 * Lets the user decorate a photo with draggable stamps and speech bubbles, then flattens them into
 * a JPEG that it hands back. onCreate connects a MovableManager to the MovableViewContainer, and
 * the activity listens to both. Manager events lock or release the screen orientation. Container
 * drag events show the bottom bar, tint it while a drag passes over it and remove any item dropped
 * there. Picked stamps arrive through onActivityResult and are posted to the container to be
 * added. Sharing decodes the photo again, draws each movable over it with its rotation, saves the
 * bytes as media and finishes with a Bundle that describes what was added.
 */
package com.ralnerex.android.xms.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.commons.ImageUtils;
import com.ralnerex.android.commons.ScreenUtils;
import com.ralnerex.android.xms.PersistentVars;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.StampInfo;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.provider.XMSMediaProvider;
import com.ralnerex.android.xms.ui.dialog.ShareDialogCallback;
import com.ralnerex.android.xms.ui.dialog.XMSTextInputDialog;
import com.ralnerex.android.xms.ui.movables.BitmapProvider;
import com.ralnerex.android.xms.ui.movables.Labelled;
import com.ralnerex.android.xms.ui.movables.Movable;
import com.ralnerex.android.xms.ui.movables.MovableListener;
import com.ralnerex.android.xms.ui.movables.MovableManager;
import com.ralnerex.android.xms.ui.movables.MovableManagerListener;
import com.ralnerex.android.xms.ui.movables.MovableView;
import com.ralnerex.android.xms.ui.movables.MovableViewContainer;
import com.ralnerex.android.xms.ui.movables.StampMovable;
import com.ralnerex.android.xms.ui.movables.TouchMovableView;
import com.ralnerex.android.xms.ui.movables.TypefaceTextMovable;
import com.ralnerex.android.xms.ui.movables.ViewTextMovable;
import com.ralnerex.sdk.control.ChatControl;
import com.ralnerex.util.Log2;

import java.io.IOException;
import java.util.ArrayList;

public class PhotoPreviewActivity extends MediaPreviewActivity implements View.OnLongClickListener,
        ShareDialogCallback, MovableListener, MovableManagerListener, BitmapProvider {

    private static final String TAG = PhotoPreviewActivity.class.getSimpleName();

    TranslateAnimation showBarAnimation;
    private TranslateAnimation hideBarAnimation;
    RelativeLayout hintLayout;

    private TouchMovableView selectedMovable;
    private Handler handler;
    private android.support.v4.b.c<Integer, Bitmap> bitmapCache;

    LinearLayout bottomBar;
    /**
     * Tracks the last showBar or hideBar call rather than the view's visibility. The hide
     * animation keeps the bar offscreen through fill-after while its visibility stays VISIBLE.
     * onMoveItem deletes dropped items only while this is true.
     */
    boolean barVisible = false;
    /**
     * Once generatePhoto2 sets this, loadBitmap decodes a new bitmap on every call instead of
     * going through bitmapCache.
     */
    boolean generating = false;
    MovableManager stampManager;
    MovableViewContainer movableContainer;

    /**
     * Posted on handler with a delay by onChanged and onMoveItem. Those methods and onStop remove
     * any pending post first, so at most one of each is queued.
     */
    private final Runnable showBarRunnable = new PhotoPreviewUpdater(this);
    private final Runnable hideBarRunnable = new PhotoPreviewRefresher(this);


    public PhotoPreviewActivity() {
        super(0);
    }


    /**
     * Resets the neutral background because onMove may have left the red drop colour from the
     * previous drag. Then the bar slides up from 120 px below.
     */
    final void showBar() {
        bottomBar.setBackgroundColor(0xAADDDDDD);
        if (bottomBar.getVisibility() != View.VISIBLE) {
            bottomBar.setVisibility(View.VISIBLE);
        }
        bottomBar.startAnimation(showBarAnimation);
        barVisible = true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState){
        Log2.debug(TAG, "onCreate() started :: Activity == " + this);
        super.onCreate(savedInstanceState);
        handler = new Handler();

        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        final int memClass = activityManager.getMemoryClass();
        // getMemoryClass is in megabytes and a third of it is taken in bytes. For example, a class
        // of 48 gives 1024*1024*48/3 = 16777216.
        final int cacheSize = 1024 * 1024 * memClass / 3;
        bitmapCache = new PhotoBitmapCache(this, cacheSize);

        stampManager = new MovableManager(new PhotoPreviewBitmapProvider(this));
        stampManager.addListener(this);
        movableContainer = (MovableViewContainer) findViewById(R.id.azmoves_container);
        movableContainer.setMovableSource(stampManager);
        movableContainer.setOnLongClickListener(this);
        movableContainer.setMovableListener(this);

        bottomBar = (LinearLayout) findViewById(R.id.bottom_bar);
        hintLayout = (RelativeLayout) findViewById(R.id.photo_preview_hint);

        // Slides from 120 px below the bar's laid-out place to that place in 300 ms. Fill-after
        // keeps the end position once the animation ends.
        showBarAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 120.0f, Animation.ABSOLUTE, 0.0f);
        showBarAnimation.setFillAfter(true);
        showBarAnimation.setStartOffset(0);
        showBarAnimation.setDuration(300);
        // The reverse slide, delayed by 300 ms. A hide that onMoveItem posts 100 ms after a drop
        // therefore starts moving the bar about 400 ms after the drop.
        hideBarAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 120.0f);
        hideBarAnimation.setFillAfter(true);
        hideBarAnimation.setStartOffset(300);
        hideBarAnimation.setDuration(300);

        // Stays GONE until the first showBar makes it VISIBLE.
        bottomBar.setVisibility(View.GONE);

        //hint
        if (savedInstanceState == null && PersistentVars.getHelpBubbleCounter() < 3) {
            Typeface font = Typeface.createFromAsset(getAssets(), "comic_font.ttc");
            TextView tip1 = (TextView) findViewById(R.id.hint_tip1);
            TextView tip2 = (TextView) findViewById(R.id.hint_tip2);
            tip1.setTypeface(font);
            tip2.setTypeface(font);
            hintLayout.setVisibility(View.VISIBLE);

            AlphaAnimation showHintAnimation = new AlphaAnimation(0, 1);
            showHintAnimation.setFillAfter(true);
            showHintAnimation.setStartOffset(200);
            showHintAnimation.setDuration(800);
            hintLayout.startAnimation(showHintAnimation);
            PersistentVars.incrementHelpBubbleCounter();
        }
        Log2.debug(TAG, "onCreate() finished :: Activity == " + this);
    }


    /**
     * Decodes the photo at mediaUri with its orientation applied. The third argument is true for
     * URIs that XMSMediaProvider does not recognise as its own. Returns null on a null URI or when
     * memory runs out. On IOException it also shows a toast and calls finish, so callers must
     * handle null.
     */
    final Bitmap loadPhotoBitmap() {

        Bitmap result = null;
        try {
            Log2.debug(TAG, " ***** PhotoPreviewActivity: load photo bitmap ***** ");

            if(mediaUri != null) {
                boolean removeAfter = !XMSMediaProvider.isMediaUri(mediaUri);
                result = ImageUtils.decodeImageOriented(
                        XmsControl.getInstance().getAppContext().getContentResolver(), mediaUri, removeAfter);
            } else {
                Log2.logError(TAG, "Trying to load photo from null URI");
            }
        } catch (IOException IOe) {
            Log2.error(TAG, "IOException loading photo from URL", IOe);
            Toast.makeText(this, R.string.load_error, Toast.LENGTH_SHORT).show();
            finish();

        } catch (OutOfMemoryError error) {
            Log2.error(TAG, "OutOfMemoryError loading photo from URL", error);
        }
        return result;
    }


    /**
     * Drops pending bar show and hide posts so none of them runs against a stopped activity.
     */
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(hideBarRunnable);
        handler.removeCallbacks(showBarRunnable);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean res = super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.photo_media_menu, menu);
        return res;
    }


    /**
     * Options menu processing
     */
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Any menu action also dismisses the first-run hint.
        if (hintLayout.getVisibility() == View.VISIBLE) {
            hideHint();
        }
        int id = item.getItemId();
        // Deselects the current item before opening the picker. 123 is the request code that
        // onActivityResult checks for.
        if (id == R.id.photo_preview_menu_option_add) {
            View selectedView = movableContainer.getSelectedView();
            if (selectedView != null) {
                selectedView.setSelected(false);
            }
            Intent intent = new Intent(getApplicationContext(), SelectStampActivity.class);
            startActivityForResult(intent, 123);
            return true;

        } else if (id == R.id.photo_preview_menu_option_cancel) {
            this.finish();
            return true;

        } else if (id == R.id.photo_preview_menu_option_share) {
            sharePhoto();
            return true;

        }
        return super.onMenuItemSelected(featureId, item);
    }


    /**
     * Writes a PICTURE_ELEMENTS summary, which is "Nothing" when the manager is empty. When there
     * are movables it also writes one StampInfo per movable, holding its label and category name.
     * The else branch covers both "drawables only" and "neither flag set", so a non-empty manager
     * with neither still reports speech bubbles.
     */
    private void saveState(Bundle result) {
        String elements = "Nothing";
        if (!stampManager.isEmpty()) {

            boolean containsStamp = stampManager.containsStamp();
            boolean containsDrawable = stampManager.containsDrawable();
            if (containsStamp && containsDrawable) {
                elements = "Speech Bubbbles & Stamps";
            } else if (containsStamp) {
                elements = "Stamps";
            } else {
                elements = "Speech Bubbles";
            }

            ArrayList<StampInfo> stampInfoList = new ArrayList<>();
            for (Movable stamp : stampManager) {
                StampInfo stampInfo = new StampInfo(stamp.getLabel(), stamp.getCategory().toString());
                stampInfoList.add(stampInfo);
            }
            result.putParcelableArrayList("STAMP_PARCELABLE_LIST", stampInfoList);
        }
        result.putString("PICTURE_ELEMENTS", elements);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only results for request 123 that carry data are handled; a result with null data is
        // ignored.
        if (requestCode == 123 && data != null) {
            Resources res = getResources();
            Bundle extras = data.getExtras();
            Movable stamp = null;

            SelectStampActivity.StampCategory category = (SelectStampActivity.StampCategory) extras.getSerializable("stampCategory");
            // Falls back to R.drawable.invis when STAMP_ID is absent.
            int imageResourceId = data.getIntExtra("STAMP_ID", R.drawable.invis);
            String thumbUrl = res.getResourceEntryName(imageResourceId);
            String packageName = AndroidUtils.getResourcePackageName2(this);
            // The thumbnail's resource entry name must contain "_thumb". The text before it names
            // the full-size resource, and the text after its first underscore becomes the
            // movable's label. For example, "abc_def_thumb" gives category_img "abc_def" and the
            // label "def". Without "_thumb", indexOf returns -1 and substring throws.
            int endIndex = thumbUrl.indexOf("_thumb");
            String category_img = thumbUrl.substring(0, endIndex);

            switch (category) {
                case BUBBLE: {
                    // The default text size is a 24th of the canvas's longer side; for example,
                    // 1920 x 1080 gives 80.
                    int defaultWidth = Math.max(stampManager.getWidth(), stampManager.getHeight()) / 24;
                    String fontName = data.getStringExtra("FONT_NAME");
                    // Names starting with bubbles_extra are built from a layout resource of the
                    // same name. Other bubbles are built from a drawable of that name.
                    if (category_img.startsWith("bubbles_extra")) {
                        int textLayoutResourceId = res.getIdentifier(category_img, "layout", packageName);
                        stamp = new ViewTextMovable(stampManager, this, textLayoutResourceId, getString(R.string.draw_tool_default_text),
                                fontName, defaultWidth, 0, 0, category_img.substring(category_img.indexOf('_') + 1), category);
                    } else {
                        int speechBubbleResId = res.getIdentifier(category_img, "drawable", packageName);
                        stamp = new TypefaceTextMovable(stampManager, this, speechBubbleResId, getString(R.string.draw_tool_default_text),
                                fontName, defaultWidth, 0, 0, category_img.substring(category_img.indexOf('_') + 1), category);
                    }
                    break;
                }
                case MUSTACHE:
                case GRAPHICS:
                case OBJECTS: {
                    int stampBitmapId = res.getIdentifier(category_img, "drawable", packageName);
                    stamp = new StampMovable(stampManager, stampBitmapId, 0, 0, category_img.substring(category_img.indexOf('_') + 1), category, this);
                    break;
                }
                default: {
                    Log2.logError(TAG, category + " Category not implemented.");
                    break;
                }
            }
            // Adding runs later on the container's message queue, not inside this callback. If the
            // category reached the default branch, stamp is still null here.
            movableContainer.post(new PhotoPreviewMovableAdder(this, stamp));
        }
    }


    @Override
    protected final void onShown() {
        // Rebuilds the options menu when the preview is shown. sharePhoto also calls this before
        // generating.
        super.onShown();
        invalidateOptionsMenu();
    }


    /**
     * Decodes the photo again and, when there are movables, copies it into a mutable bitmap so a
     * Canvas can draw on it. Returns the bare photo when there are no movables, and null when
     * decoding failed.
     */
    private Bitmap generatePhoto2() {
        Log2.debug(TAG, "generatePhoto()...STARTED");
        // Set before any stamp bitmap is requested. loadBitmap then decodes new bitmaps instead of
        // reusing stored ones, and the loop below recycles each one after drawing it.
        generating = true;
        movableContainer.recycleBitmap();
        bitmapCache.a();
        Bitmap result = loadPhotoBitmap();
        if (result != null && !stampManager.isEmpty()) {
            try {
                result = ImageUtils.makeMutableCopy(result);

                Paint paint = new Paint();
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setStrokeWidth(3);
                paint.setColor(Color.argb(100, 74, 138, 255));

                Canvas c = new Canvas(result);
                for (Movable stamp : stampManager) {
                    // The target rect comes from the movable's x, y, getWidth2 and getHeight2.
                    // With a null source rect, drawBitmap scales the whole stamp bitmap into it.
                    float left = stamp.getX();
                    float right = left + stamp.getWidth2();
                    float top = stamp.getY();
                    float bottom = top + stamp.getHeight2();
                    RectF rect = new RectF(left, top, right, bottom);
                    Bitmap bmp = stamp.getBitmap();
                    // save and restore limit the rotation to one movable; without them the
                    // rotations would add up across the loop. The rotation is about the rect's
                    // centre, so a stamp at 10,20 sized 100 x 50 turns around 60,45.
                    c.save();
                    c.rotate(stamp.getRotation(), rect.centerX(), rect.centerY());
                    c.drawBitmap(bmp, null, rect, null);
                    c.restore();
                    bmp.recycle();
                }
            } catch (OutOfMemoryError e) {
                Log2.error(TAG, "Memory error generating photo", e);
            }
        }
        Log2.debug(TAG, "generatePhoto()...END");
        return result;
    }


    @Override
    public final void onResult(String result) {
        // Called back by the text dialog. Applies the edited text to the movable that was
        // long-pressed, so onLongClick must have set selectedMovable first.
        Movable movable = selectedMovable.getMovable();
        if (movable instanceof Labelled) {
            Labelled labelled = (Labelled) movable;
            labelled.setText(result);
        }
    }


    @Override
    public final void onCancel() {
        // Re-enables the dragging that onLongClick switched off while the dialog was open.
        selectedMovable.setDraggable(true);
    }


    @Override
    public boolean onLongClick(View view) {

        if (view instanceof TouchMovableView){
            selectedMovable = (TouchMovableView) view;
            if(selectedMovable.getMovable() instanceof Labelled) {
                String text = ((Labelled) selectedMovable.getMovable()).getText();
                selectedMovable.setDraggable(false);
                hideBar();
                XMSTextInputDialog dialog = XMSTextInputDialog.newInstance(R.string.draw_tool_edit_title, text, 140, true);
                dialog.show(getSupportFragmentManager(), "EDIT_BUBBLE");
            }
        }
        return true;
    }


    @Override
    public final void onMovableAdded(Movable stamp) {
        // Orientation stays locked while any movable exists. onMovableRemoved releases it only
        // when the last one goes.
        ScreenUtils.lockOrientation(this);
    }


    @Override
    public final void onMovableRemoved(Movable stamp) {
        if(stampManager.isEmpty()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }


    @Override
    public final void onMovableMoved(Movable stamp) {
    }


    /**
     * The first touch that reaches the activity dismisses the hint and the next one clears the
     * selection. Only after that are touches left unhandled.
     */
    public boolean onTouchEvent(MotionEvent event) {

        boolean result;
        if (hintLayout.getVisibility() == View.VISIBLE) {
            hideHint();
            result = true;

        } else if (movableContainer.getSelectedView() != null) {
            movableContainer.getSelectedView().setSelected(false);
            movableContainer.invalidate();
            result = true;

        } else {
            result = false;
        }
        return result;
    }


    @Override
    public final void onChanged() {
        // remove both kind of events
        handler.removeCallbacks(hideBarRunnable);
        handler.removeCallbacks(showBarRunnable);
        // Each change restarts the 500 ms delay, so a hidden bar appears only once changes pause.
        if (!barVisible) {
            // show after a while
            handler.postDelayed(showBarRunnable, 500);
        }
    }


    @Override
    public final void onMove(float x, float y) {
        // Tints the bar dark red while the drag point, in screen coordinates, is over the bar's
        // visible area, and neutral otherwise.
        Rect boundingBox = new Rect();
        bottomBar.getGlobalVisibleRect(boundingBox);
        if (boundingBox.contains((int)x, (int)y)) {
            bottomBar.setBackgroundColor(0xCC770000);
        } else {
            bottomBar.setBackgroundColor(0xAADDDDDD);
        }
    }


    @Override
    public final void onMoveItem(MovableView view, float x, float y) {
        Rect boundingBox = new Rect();
        bottomBar.getGlobalVisibleRect(boundingBox);
        // An item released over the bar is removed only while the bar counts as visible. Drops on
        // the area of a bar that has slid away do nothing.
        if (boundingBox.contains((int)x, (int)y) && barVisible) {
            stampManager.removeMovable(view.getMovable());
        }

        // remove events
        handler.removeCallbacks(hideBarRunnable);
        handler.removeCallbacks(showBarRunnable);

        // Hides the bar 100 ms after any drop that ends while it is shown.
        if (barVisible) {
            handler.postDelayed(hideBarRunnable, 100);
        }
    }


    /**
     * Only animates. The view stays VISIBLE and is held offscreen by fill-after.
     */
    final void hideBar() {
        bottomBar.startAnimation(hideBarAnimation);
        barVisible = false;
    }


    /**
     * Fades the hint out over 200 ms; HintFadeListener receives the animation's events.
     */
    private void hideHint() {
        AlphaAnimation hideHintAnimation = new AlphaAnimation(1, 0);
        hideHintAnimation.setFillAfter(true);
        hideHintAnimation.setStartOffset(0);
        hideHintAnimation.setDuration(200);
        hideHintAnimation.setAnimationListener(new HintFadeListener(this));
        hintLayout.startAnimation(hideHintAnimation);
    }


    /**
     * Outside generation, returns what bitmapCache.a gives for resId unless that is null or
     * recycled. A recycled one leads to bitmapCache.b(resId); the resource is then decoded and
     * passed to bitmapCache.a with resId. During generation, every call decodes a new bitmap and
     * nothing is stored.
     */
    @Override
    public final Bitmap loadBitmap(int resId) {

        Bitmap result;
        if (generating) {
            result = BitmapFactory.decodeResource(getResources(), resId);
        } else {

            // first try use cache
            result = bitmapCache.a(resId);

            if (result != null) {
                if (result.isRecycled()) {
                    bitmapCache.b(resId);
                } else {
                    return result;
                }
            }

            result = BitmapFactory.decodeResource(getResources(), resId);
            bitmapCache.a(resId, result);
        }

        return result;
    }


    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.photo_share) {
            finish();

        } else if (id == R.id.photo_finish) {
            sharePhoto();
        }
    }


    /**
     * useCache is true only when there is neither a drawable nor a stamp, and it must be read
     * before stampManager.clear below. If rendering or JPEG encoding fails, the activity still
     * finishes, with empty extras.
     */
    private void sharePhoto() {
        this.onShown();
        Bitmap result = generatePhoto2();

        boolean useCache = !stampManager.containsDrawable() && !stampManager.containsStamp();

        Bundle extras = new Bundle();

        if (result != null) {
            // The rendered bitmap is recycled right after encoding, since only the bytes are
            // needed from here on.
            byte[] data = ImageUtils.toJpegBytes(result);
            result.recycle();
            if (data != null) {
                Log2.debug(TAG, "Picture generated...size: " + data.length);
                extras.putLong("MEDIA_PARAM_FILE_SIZE", data.length);
                extras.putBoolean("MEDIA_PARAM_USE_CACHE", useCache );

                XmsControl.getInstance().getClient().getSession();
                String random = ChatControl.generateId();
                int mediaType = 1;

                // mediaUri is replaced by the URI of the saved media, stored under a new id from
                // ChatControl.generateId.
                mediaUri = XmsControl.getInstance().getLifecycle().saveMedia(random, mediaType, data);
                saveState(extras);
            }
            Uri uri = mediaUri;
        }
        // Movables are cleared whether or not saving succeeded.
        stampManager.clear();
        finishWithResult(extras);
    }
}
