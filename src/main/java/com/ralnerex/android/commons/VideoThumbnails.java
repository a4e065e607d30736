/*
 * Produces a mini-size thumbnail bitmap for a video Uri and returns null when none can be made. A
 * file: URI is first mapped to its MediaStore content URI when a matching row exists, and the
 * original path is kept. A path that exists on disk is decoded directly. Otherwise the path is
 * looked up through ImageUtils.queryDataPath, and as a last resort MediaStore's stored thumbnail
 * is fetched by the numeric id in the URI's last segment.
 */
package com.ralnerex.android.commons;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.ralnerex.util.Log2;

import java.io.File;

final class VideoThumbnails {

	private VideoThumbnails() {
	}
	
    /**
     * Loads and returns the thumbnail of the selected video.
     *
     * @return Bitmap representing the thumbnail of the selected video.
     * returns null if an error occurred retrieving the thumbnail.
     */
    public static Bitmap getVideoThumbnail(final ContentResolver contentResolver, Uri uri) {
        Bitmap bitmap = null;
        String dataPath = null;
        if ("file".equals(uri.getScheme())) {
            final String projection[] = {MediaStore.Video.Media._ID};
            Uri uriToQuery = null;
            Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                    MediaStore.Video.Media.DATA + "=" + DatabaseUtils.sqlEscapeString(uri.getPath()), null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndex(MediaStore.Video.Media._ID);
                long id = cursor.getLong(idIndex);
                uriToQuery = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
            }
            if (cursor != null) {
                cursor.close();
            }
            if (uriToQuery != null) {
                dataPath = uri.getPath();
                uri = uriToQuery;
            }
        }

        try {
            if (new File(uri.getPath()).exists()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    bitmap = ThumbnailUtils.createVideoThumbnail(uri.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    if (dataPath == null) {
                        dataPath = ImageUtils.queryDataPath(contentResolver, uri, MediaType.VIDEO); 
                    }
                    if (dataPath != null) {
                        bitmap = ThumbnailUtils.createVideoThumbnail(dataPath, MediaStore.Video.Thumbnails.MINI_KIND);
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR && bitmap == null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A non-numeric last segment makes parseLong throw; the catch below logs it
                    // and null is returned.
                    bitmap = MediaStore.Video.Thumbnails.getThumbnail(contentResolver, Long.parseLong(uri.getLastPathSegment()),
                            MediaStore.Video.Thumbnails.MINI_KIND, options);
                }
            }
        } catch (Exception e) {
            Log2.logError(ImageUtils.LOG_TAG, "Error retrieving video thumbnail for uri:" + uri);
        }
        return bitmap;
    }
}
