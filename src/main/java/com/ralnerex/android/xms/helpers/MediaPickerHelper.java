/*
 * Starts the camera, gallery and crop screens that supply photos and videos, builds the dialogs
 * for choosing a source, and opens the preview screens for the result. cameraUri is shared state:
 * photo capture and crop create a MediaStore row for it, video capture may set it, and openPreview
 * falls back to it when the result has no URI. saveState and restoreState carry it across activity
 * recreation, so the activity has to call them from its state callbacks. startMediaSource uses the
 * source code as the request code; crop uses 15.
 */
package com.ralnerex.android.xms.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ArrayAdapter;

import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.commons.ScreenUtils;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.ui.PhotoPreviewActivity;
import com.ralnerex.android.xms.ui.VideoPreviewActivity;
import com.ralnerex.util.Log2;

import java.util.List;

public class MediaPickerHelper {
    private static final String TAG = MediaPickerHelper.class.getSimpleName();
    /**
     * Where the camera or crop screen writes its output; null until a capture or crop sets it, or
     * after restoring a bundle that lacks it.
     */
    Uri cameraUri;
    private final Activity activity;

    public MediaPickerHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Codes: 11 photo capture, 12 image from gallery, 13 video capture, 14 video from gallery, 15
     * avatar dialog; any other value does nothing. In each case a RuntimeException on start is
     * logged, with a toast when external storage is not mounted.
     */
    public final void startMediaSource(int target) {
        switch(target) {
            case 11:
               
				try {
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.TITLE, "camera-image.jpg");
					// Inserting an empty MediaStore row first gives the camera a URI to write the
					// photo to.
					cameraUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					Intent imageIntent = new Intent("android.media.action.IMAGE_CAPTURE");
					imageIntent.putExtra("android.intent.extra.showActionIcons", true);
					imageIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
					activity.startActivityForResult(imageIntent, target);
				} catch (RuntimeException ex) {
				    // ActivityNotFoundException is a RuntimeException, so a missing camera app
				    // also ends up here.
				    if (!AndroidUtils.isExternalStorageMounted())
				        AndroidUtils.showToast(activity, R.string.sdcard_not_available);
				    Log2.error(TAG, "Error selecting picture source...isSDCardAvailable: " + AndroidUtils.isExternalStorageMounted(), ex);
				}
				break;
            case 12:
				try {
					Intent imageIntent = new Intent();
					imageIntent.setType("image/*");
					imageIntent.setAction("android.intent.action.GET_CONTENT");
					activity.startActivityForResult(
							Intent.createChooser(imageIntent, activity.getString(R.string.imagePickerButtonLabel)),
							target);
				} catch (RuntimeException ex) {
				    if (!AndroidUtils.isExternalStorageMounted())
				        AndroidUtils.showToast(activity, R.string.sdcard_not_available);
				    Log2.error(TAG, "Error selecting picture source...isSDCardAvailable: " + AndroidUtils.isExternalStorageMounted(), ex);
				}
            	break;
            case 13:
                try {
                    Intent videoIntent;
                    videoIntent = new Intent("android.media.action.VIDEO_CAPTURE");
                    // From FROYO on, quality 1 is requested with a size cap of 10485760 bytes (10
                    // × 1024 × 1024, so 10 MiB); older versions get quality 0 only.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                        videoIntent.putExtra("android.intent.extra.videoQuality", 1);
                        videoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 10485760L);
                    } else {
                        videoIntent.putExtra("android.intent.extra.videoQuality", 0);
                    }
                    videoIntent.putExtra("android.intent.extra.showActionIcons", true);
                    
                    // An explicit output URI is supplied only from JELLY_BEAN_MR2 on; earlier
                    // versions leave cameraUri as it was.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
						cameraUri = XmsControl.getInstance().getLifecycle().newVideoUri();
						videoIntent.putExtra("output", cameraUri);
					}
                    activity.startActivityForResult(videoIntent, target);
                }
                catch(RuntimeException ex)
                {
                    if(!AndroidUtils.isExternalStorageMounted())
                    {
                        AndroidUtils.showToast(activity, R.string.sdcard_not_available);
                    }
                    Log2.error(TAG, (new StringBuilder()).append("Error selecting picture source...isSDCardAvailable: ").append(AndroidUtils.isExternalStorageMounted()).toString(), ex);
                }

                break;
            case 14:
                try
                {
                    Intent videoIntent1;
                    (videoIntent1 = new Intent()).setType("video/*");
                    videoIntent1.setAction("android.intent.action.GET_CONTENT");
                    activity.startActivityForResult(Intent.createChooser(videoIntent1, activity.getString(R.string.video_select)), target);
                }
                catch(RuntimeException ex)
                {
                    if(!AndroidUtils.isExternalStorageMounted())
                    {
                        AndroidUtils.showToast(activity, R.string.sdcard_not_available);
                    }
                    Log2.error(TAG, (new StringBuilder()).append("Error selecting picture source...isSDCardAvailable: ").append(AndroidUtils.isExternalStorageMounted()).toString(), ex);
                }
                break;
            case 15:
                try
                {
                    // Dialog 24 is the avatar choice dialog that createDialog builds.
                    activity.showDialog(24);
                }
                catch(RuntimeException ex)
                {
                    if(!AndroidUtils.isExternalStorageMounted())
                    {
                        AndroidUtils.showToast(activity, R.string.sdcard_not_available);
                    }
                    Log2.error(TAG, (new StringBuilder()).append("Error selecting picture source...isSDCardAvailable: ").append(AndroidUtils.isExternalStorageMounted()).toString(), ex);
                }
                break;                
        }
    }

    /**
     * Cropping is tried only below JELLY_BEAN_MR2; from that version on it returns false without
     * starting anything. It also returns false when no activity answers the crop action.
     */
    public final boolean cropPhoto(Uri photoUri, int photoSize, int outputQuality, boolean isFitSafeAreaEnabled, boolean isGIFEnabled) {
    	boolean isCropSupported = false;

    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
	        Intent cropIntent = new Intent("com.android.camera.action.CROP");
	        cropIntent.setType("image/*");
	
	        List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(cropIntent, 0);
	        if (list.size() == 0) {
	        	return false;
	        } else {
		        // An existing capture URI is reused, so the crop writes its result to the same URI
		        // as the capture; otherwise a new row is created for the output.
		        if (cameraUri == null) {
	                ContentValues values = new ContentValues();
	                values.put(MediaStore.Images.Media.TITLE, "camera-image.jpg");
	                cameraUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		        }
	
	            // Without a photoUri, the camera URI is both the input and the output.
	            cropIntent.setData(photoUri == null ? cameraUri : photoUri);
	            cropIntent.putExtra("crop", "true");
	            // An aspectX and aspectY of 1 ask for a square crop.
	            cropIntent.putExtra("aspectX", 1);
	            cropIntent.putExtra("aspectY", 1);
	            cropIntent.putExtra("scale", true);
	            cropIntent.putExtra("circleCrop", (String) null);
	            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
	            cropIntent.putExtra("return-data", false);
	            Intent i = new Intent(cropIntent);
	            ResolveInfo res = list.get(0);
	            // The first matching crop activity is targeted explicitly, so no chooser appears.
	            i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
	            activity.startActivityForResult(i, 15);
	        	isCropSupported = true;
	        }
    	}
        return isCropSupported;
    }

    /**
     * Builds the source dialogs for ids 22, 23 and 24 and returns null for any other id. The item
     * order must match the listeners, which map index 0 and 1 to source codes.
     */
    public final Dialog createDialog(int dialogId)
    {
        AlertDialog dialog = null;
        switch(dialogId)
        {
        case 22:
            AlertDialog.Builder adb;
            String[] items;
            (items = new String[2])[0] = activity.getString(R.string.picture_source_gallery);
            items[1] = activity.getString(R.string.picture_source_camera);
            adb = new AlertDialog.Builder(activity);
            // Index 0 (gallery) leads to source 12 and index 1 (camera) to source 11 through
            // PictureSourceListener.
            adb.setTitle(R.string.sendPicture).setItems(items, new PictureSourceListener(this));
            dialog = adb.create();
           	break;
        case 23:
            AlertDialog.Builder adb1;
            (items = new String[2])[0] = activity.getString(R.string.picture_source_gallery);
            items[1] = activity.getString(R.string.picture_source_video);
            adb1 = new AlertDialog.Builder(activity);
            // Index 0 (gallery) leads to source 14 and index 1 (video) to source 13 through
            // VideoSourceListener.
            adb1.setTitle(R.string.sendVideo).setItems(items, new VideoSourceListener(this));
            dialog = adb1.create();
           	break;
        case 24:
        	ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_item);
        	adapter.add(activity.getString(R.string.picture_source_new));
         	adapter.add(activity.getString(R.string.picture_source_remove));
        	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        	builder.setTitle(R.string.choose_avatar);
        	// The new and remove entries reach DialogChoiceListener by their position in the
        	// adapter.
        	builder.setAdapter(adapter, new DialogChoiceListener(this));
           	dialog = builder.create();
        	break;
        default:
        	break;
        }
        return dialog;
    }

    /**
     * Request code 1 previews a photo and 3 previews a video; other codes do nothing, and nothing
     * starts if no URI remains after the fallback.
     */
    public final void openPreview(int requestCode, boolean fromCamera, Uri mediaUri, int destinationRequestCode) {
    	switch (requestCode) {
    	case 1 :
	    	if (mediaUri == null) {
	    		// A photo with no URI falls back to cameraUri whether or not it came from the
	    		// camera.
	    		mediaUri = cameraUri;
	    	}
	    	if (mediaUri != null) {
	            Intent i = new Intent(activity.getApplicationContext(), PhotoPreviewActivity.class)
	            		.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
						.putExtra("MEDIA_SOURCE", (fromCamera ? "Camera" : "Gallery"))
						.putExtra("PHOTO_URI", mediaUri);
	            activity.startActivityForResult(i, destinationRequestCode);
	    	}
	    	break;
    	case 3 :
    		// Unlike the photo case, a video falls back only when it came from the camera.
    		if (mediaUri == null && fromCamera) {
    			mediaUri = cameraUri;
    		}
	    	if (mediaUri != null) {
	            Intent i = new Intent(activity.getApplicationContext(), VideoPreviewActivity.class)
	            		.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
						.putExtra("VIDEO_URI", mediaUri)
						.putExtra("MEDIA_SOURCE", (fromCamera ? "Camera" : "Gallery"))
						.putExtra("PREVIOUS_SCREEN_ORIENTATION", ScreenUtils.isLandscape(activity) ? 1 : 0);
	            activity.startActivityForResult(i, destinationRequestCode);
	    	}
	    	break;
    	}
    }

    public final Uri getCameraUri() {
        return cameraUri;
    }

    public final void restoreState(Bundle b) {
        // A bundle without the key sets cameraUri to null.
        cameraUri = (Uri) b.getParcelable("CAMERA_PHOTO_URI");
    }

    public final void saveState(Bundle b) {
        b.putParcelable("CAMERA_PHOTO_URI", cameraUri);
    }
}
