/*
 * Manages chat photo and video media: where it lives on external storage, two bitmap caches for
 * full images and thumbnails, and background downloads. Photos (type 1) go to the photo directory
 * and mediaCache, and videos (type 3) to the video directory, named by an md5 and checked on disk.
 * Chat message events and saveMedia fill and move cache entries, and getMessageBitmap chooses
 * between cached thumbnails and background tasks that build them. Downloads go one at a time
 * through a single-thread executor into downloadAndSaveMedia, which resumes, retries and hands
 * finished files to the media scanner. The md5ByMediaId, cachedFileNames and pendingUploads
 * collections are each shared across threads and locked on themselves.
 */
package com.ralnerex.android.xms;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.commons.ImageLoader;
import com.ralnerex.android.commons.ImageDownloader;
import com.ralnerex.android.commons.ImageUtils;
import com.ralnerex.android.commons.cache.AbstractImageCache;
import com.ralnerex.android.commons.cache.BitmapCache;
import com.ralnerex.android.commons.cache.FileBackedBitmapCache;
import com.ralnerex.android.commons.cache2.FileCache;
import com.ralnerex.android.commons.cache2.LruCache;
import com.ralnerex.android.commons.cache2.SizeLimitedCache;
import com.ralnerex.android.xms.provider.XMSMediaProvider;
import com.ralnerex.http.HttpConnection;
import com.ralnerex.http.HttpStatusException;
import com.ralnerex.sdk.Action;
import com.ralnerex.sdk.ProtocolException;
import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.sdk.ProtocolExceptions;
import com.ralnerex.sdk.control.ChatEventListener;
import com.ralnerex.sdk.events.ChatEvent;
import com.ralnerex.sdk.events.ChatEvent.Type;
import com.ralnerex.sdk.events.Event;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.MediaChatMessage;
import com.ralnerex.sdk.model.Timestamped;
import com.ralnerex.sdk.model.store.ProfileProvider;
import com.ralnerex.sdk.network.ConnectionFactory;
import com.ralnerex.sdk.network.PropertiesResult;
import com.ralnerex.util.ByteUtils;
import com.ralnerex.util.Log2;
import com.ralnerex.util.ProgressInputStream;
import com.ralnerex.util.ProgressListener;
import com.ralnerex.util.StreamUtils;
import com.ralnerex.util.TaskExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class XMSMediaManager
        implements ChatEventListener
{
 final XmsControl app;
 private final String videoDir;
 private final String photoDir;
 /**
  * Md5 values of videos already seen on disk, used by checkVideoExists as a positive cache; all
  * access is synchronized on this set.
  */
 private final Set<String> cachedFileNames;
 public final int thumbnailWidth;
 public final int thumbnailHeight;
 final int iconSize;
 /**
  * Maps a media id to the md5 that names its video file. Entries come from PersistentVars at
  * startup, from URLs and from hashing backed-up files; access is synchronized on the map.
  */
 private final LruCache<String, String> md5ByMediaId;
 /**
  * Single thread for full-size media loading and for every download queued by scheduleDownload, so
  * downloads run one after another.
  */
 private final ExecutorService downloadExecutor;
 private final ExecutorService thumbnailExecutor;
 private AbstractImageCache mediaCache;
 AbstractImageCache thumbnailCache;
 /**
  * Media ids whose thumbnail is being produced; getMessageBitmap checks it so it does not queue a
  * second thumbnail task for the same id. Guarded by its own monitor.
  */
 final List<String> pendingUploads = new ArrayList<String>(5);

 @Override
 public void onEvent(ChatEvent event)
 {
  // Only the four message events that carry a MediaChatMessage are handled; other events and other
  // payloads are ignored.
  if (((event.getType() == Type.CHATMESSAGE_ADDED) || (event.getType() == Type.CHATMESSAGE_REMOVED)
    || (event.getType() == Type.CHATMESSAGE_UPDATED) || (event.getType() == Type.CHATMESSAGE_BATCH_UPDATED))
    && ((event.getData() instanceof MediaChatMessage)))
  {
   MediaChatMessage message = (MediaChatMessage)event.getData();
   if (message.getMediaUrl() != null)
   {
    if ((message.getMediaType() == 1) || (message.getMediaType() == 3))
    {
     // For photos and videos with a URL, the message id and its media URL are passed to
     // mediaCache.moveToFile, so media stored under the id before the URL existed is kept under
     // the URL as well.
     mediaCache.moveToFile(message.getId(), message.getMediaUrl());
     if (message.getMediaType() == 3)
     {
      // Once a video message has a URL, its stored id-to-md5 entry is dropped from PersistentVars,
      // so the constructor does not restore it next time.
      PersistentVars.removeVideo(message.getId());
     }
    }
   }
   // A removed video message loses its stored entry even when it had no URL.
   if ((event.getType() == Type.CHATMESSAGE_REMOVED) && (message.getMediaType() == 3))
   {
    PersistentVars.removeVideo(message.getId());
   }
  }
 }

 /**
  * Builds both directories, both caches and their loaders, and then reloads the id-to-md5 map that
  * backupVideo saved for videos.
  */
 public XMSMediaManager(XmsControl control)
 {
  app = control;
  cachedFileNames = new HashSet();
  videoDir = new File(Environment.getExternalStorageDirectory(), "/XMS/Media/XMS videos/").getAbsolutePath();
  photoDir = new File(Environment.getExternalStorageDirectory(), "/XMS/Media/XMS photos/").getAbsolutePath();

  File file = new File(photoDir);
  file.mkdirs();

  prepareMediaDir(videoDir);
  prepareMediaDir(photoDir);

  downloadExecutor = Executors.newSingleThreadExecutor();
  thumbnailExecutor = Executors.newSingleThreadExecutor();

  File dir = control.getAppContext().getDir("xmsphotothumbs", 0);
  DisplayMetrics dm = control.getAppContext().getResources().getDisplayMetrics();
  // applyDimension unit 1 is density-independent pixels; on a screen with density 2.0, 160dp gives
  // a thumbnailWidth of 320 pixels.
  thumbnailWidth = ((int)TypedValue.applyDimension(1, 160.0F, dm));
  thumbnailHeight = ((int)TypedValue.applyDimension(1, 190.0F, dm));
  iconSize = ((int)TypedValue.applyDimension(1, 50.0F, dm));

  KeyedByteTransform imageTransform = new KeyedByteTransform(control.getEventDispatcher(), thumbnailWidth);

  ImageLoader thumbnailLoader = new ImageLoader(control.getAppContext(), thumbnailExecutor, 5,
   new ImageDownloader[] { imageTransform });

  SizeLimitedCache priorityMemCache = new SizeLimitedCache(5);
  // Thumbnails are kept in memory and in the app-private "xmsphotothumbs" directory (getDir mode
  // 0), and are loaded on thumbnailExecutor at thumbnailWidth.
  thumbnailCache = new BitmapCache(control.getAppContext(), priorityMemCache, null, null, null,
   new FileCache(1048576, dir), new SizeLimitedCache(524288), thumbnailWidth, thumbnailLoader, true);

  PlainByteTransform mediaTransform = new PlainByteTransform(control.getEventDispatcher());
  ImageLoader mediaLoader = new ImageLoader(control.getAppContext(), downloadExecutor, 5,
   new ImageDownloader[] { mediaTransform });
  // Full images are backed by files with the "jpg" extension in the photo directory and are loaded
  // on downloadExecutor.
  mediaCache =
   new FileBackedBitmapCache(new FileCache(-1, file, "jpg"), new SizeLimitedCache(524288),
    ImageUtils.maxDimension, mediaLoader);

  Map<String, String> map = PersistentVars.getVideoIds();
  // Capacity is at least the number of restored entries, so none is evicted while loading: 42
  // stored entries give 42, 10 give 30.
  md5ByMediaId = new LruCache<String, String>(Math.max(30, map.size()));
  Log2.debug("XMSMediaManager", "Restoring media id-md5 mapping for pending uploads: " + map.size());
  for (Map.Entry<String, String> entry : map.entrySet())
  {
   md5ByMediaId.put(entry.getKey(), entry.getValue());
  }
 }

 /**
  * Creates the directory and deletes any ".nomedia" marker in it, so the media scanner can index
  * the files saved there.
  */
 private static void prepareMediaDir(String path)
 {
  File dir = new File(path);
  dir.mkdirs();
  int sdkVersion = Build.VERSION.SDK_INT;
  File nomedia = new File(dir, ".nomedia");
  if (nomedia.exists())
  {
   nomedia.delete();
  }
 }

 /**
  * Only photos (1) and videos (3) are looked up in mediaCache; any other type returns null.
  */
 public final Bitmap getMediaBitmap(String mediaId, int mediaType)
 {
  Bitmap bitmap = null;
  switch (mediaType)
  {
   case 1:
   case 3:
    bitmap = mediaCache.getBitmap2(mediaId);
    break;
  }
  return bitmap;
 }

 public final AbstractImageCache getMediaCache()
 {
  return mediaCache;
 }

 public final AbstractImageCache getThumbnailCache()
 {
  return thumbnailCache;
 }

 /**
  * Removes the thumbnails of every media message with a URL in the contact's stored history, under
  * both the thumbnail URL and the message id; full-size media is left in place.
  */
 public final void clearMediaForChat(Contact contact)
 {
  ProfileProvider provider = app.getClient().getCredentialControl().getMessageStore().getChatMessages(contact);
  while (provider.moveToNext())
  {
   Timestamped record = provider.getChatEvent();
   if ((record instanceof MediaChatMessage))
   {
    MediaChatMessage chatMessage = (MediaChatMessage)record;
    if (chatMessage.getMediaUrl() != null)
    {
     thumbnailCache.remove(chatMessage.getThumbnailUrl());
     thumbnailCache.remove(chatMessage.getId());
    }
   }
  }
  provider.close();
 }

 /**
  * True only for types 1 and 3 when mediaCache holds the id; any other type gives false.
  */
 public final boolean hasMedia(String mediaId, int mediaType)
 {
  boolean has = false;
  switch (mediaType)
  {
   case 1:
   case 3:
    has = mediaCache.contains(mediaId);
    break;
  }
  return has;
 }

 /**
  * While the media is stored, the id sits in pendingUploads, so getMessageBitmap does not start
  * its own thumbnail task for the same id at the same time.
  */
 public final Uri saveMedia(String mediaId, int mediaType, byte[] data)
 {
  synchronized (pendingUploads)
  {
   pendingUploads.add(mediaId);
  }

  switch (mediaType)
  {
   case 1:
   case 3:
    mediaCache.store(mediaId, data);
    break;
  }

  // A thumbnail is scaled from the same bytes and stored under the media id for every type,
  // including types not stored in mediaCache.
  data = ImageUtils.scaleJpegBytes(data, thumbnailWidth);
  thumbnailCache.store(mediaId, data);

  synchronized (pendingUploads)
  {
   pendingUploads.remove(mediaId);
  }
  // The result is a content URI built by XMSMediaProvider from the type, id and this app's package
  // name.
  return XMSMediaProvider.buildMediaUri(mediaType, mediaId, null, XmsControl.getInstance().getAppContext()
   .getPackageName());
 }

 public final byte[] loadMediaBytes(String mediaId, int mediaType)
 {
  byte[] media = null;
  switch (mediaType)
  {
   case 1:
   case 3:
    media = mediaCache.getBytes(mediaId);
    break;
  }
  return media;
 }

 /**
  * Looks in three places in turn: a thumbnail stored under the message id, then the full-size
  * image (from which a thumbnail is built in the background), then the thumbnail URL. Returns null
  * while background work is still pending.
  */
 public final Bitmap getMessageBitmap(MediaChatMessage message)
 {
  Bitmap thumbnail = null;
  boolean isAvailable = false;

  if (thumbnailCache.contains(message.getId()))
  {
   Bitmap bitmap = thumbnailCache.getBitmap2(message.getId());

   // Verify if thumbnail exists on cache (from previous non-square sized saved thumbnails)
   if ((bitmap.getWidth() != thumbnailWidth) && (bitmap.getHeight() != thumbnailWidth))
   {
    // The cached thumbnail is resized in the background; nothing is returned for this call.
    Runnable task = new SaveThumbnailTask(this, bitmap, message);
    TaskExecutor.getInstance().submit(task);
   }
   else
   {
    thumbnail = bitmap;
   }
  }

  // check full sized media
  if (thumbnail == null)
  {
   // The full-size image counts as present when mediaCache holds either the message id or the
   // media URL.
   isAvailable = checkImageExists(message.getId(), message.getMediaUrl());
   if (isAvailable)
   {
    synchronized (pendingUploads)
    {
     // Checking pendingUploads and queueing the task inside the same lock keeps two callers from
     // both queueing SaveStickerImagesTask for one id.
     if ((pendingUploads.contains(message.getId()) == false) && !thumbnailCache.contains(message.getId()))
     {
      pendingUploads.add(message.getId());
      Runnable task = new SaveStickerImagesTask(this, message);
      TaskExecutor.getInstance().submit(task);
     }
    }
   }
  }

  if (thumbnail == null && message.getThumbnailUrl() != null)
  {
   // When full media exists and is being turned into a thumbnail, the thumbnail URL is read only
   // if it is already cached, which avoids starting a second load.
   if (!isAvailable || thumbnailCache.contains(message.getThumbnailUrl()))
   {
    thumbnail = thumbnailCache.getBitmap2(message.getThumbnailUrl());
    // If the normal thumbnail is missing but the 160 variant is cached, SaveFullImageTask is
    // queued with that bitmap and null is returned.
    if (thumbnail == null && thumbnailCache.contains(message.getThumbnail160Url()))
    {
     Bitmap bitmap = thumbnailCache.getBitmap2(message.getThumbnail160Url());
     Runnable task = new SaveFullImageTask(this, bitmap, message);
     TaskExecutor.getInstance().submit(task);
    }
   }
  }

  return thumbnail;
 }

 public final void downloadMedia(MediaChatMessage message, ProgressListener listener)
 {
  scheduleDownload(message.getId(), message.getMediaUrl(), message.getMediaType(), listener);
 }

 /**
  * Does nothing once downloadExecutor is shut down. Otherwise onStart is called on the caller's
  * thread before the task is queued, so the listener hears of the start even while earlier
  * downloads are still running.
  */
 private void scheduleDownload(String mediaId, String mediaUrl, int mediaType, ProgressListener listener)
 {
  if (!downloadExecutor.isShutdown())
  {
   if (listener != null)
   {
    listener.onStart(mediaUrl);
   }
   Runnable task = new RenderStickerTask(this, mediaId, mediaUrl, mediaType, listener);
   downloadExecutor.execute(task);
  }
 }

 /**
  * Loops until the media file exists on disk (checkCache false forces a disk check for videos).
  * Each pass makes one HTTP attempt and passes again only when shouldRetry is set; every other
  * outcome ends the loop.
  */
 final void downloadAndSaveMedia(String mediaId, String mediaUrl, int mediaType, ProgressListener listener,
                                 boolean enableResume, int retryCount)
 {
  while (!checkMediaExists(mediaId, mediaUrl, mediaType, false))
  {
   String acceptType = null;
   String mediaDir = null;
   boolean shouldRetry = false;
   String dataType = null;
   switch (mediaType)
   {
    case 1:
     acceptType = "image/png,image/jpeg,image/gif,application/json;";
     mediaDir = photoDir;
     dataType = "image/jpeg";
     break;
    case 3:
     acceptType = "video/mp4,application/json;";
     mediaDir = videoDir;
     dataType = "video/3gpp";
     break;
   }
   // Final and partial files share a name, the partial one prefixed with "_". A photo is named by
   // the md5 of its URL plus ".jpg"; a video by the md5 in its URL plus ".3gp".
   String fileName = buildFileName(mediaUrl, mediaType);
   File mediaFile = new File(mediaDir, fileName);
   String fileTmpName = "_" + fileName;
   File tmpFile = new File(mediaDir, fileTmpName);
   long skippedBytes = 0L;
   // With resume on, the bytes already in the partial file are skipped; without it the leftover is
   // deleted so the append at 495 starts from an empty file.
   if (tmpFile.exists())
   {
    if (enableResume)
    {
     skippedBytes = tmpFile.length();
    }
    else
    {
     tmpFile.delete();
    }
   }
   HttpConnection connection = null;
   InputStream input = null;
   FileOutputStream output = null;
   try
   {
    Log2.debug("XMSMediaManager", "Downloading data from URL:" + mediaUrl);
    connection = ConnectionFactory.getInstance().openWithLength(mediaUrl, 1);
    connection.setRequestMethod("GET");
    String requestId = Action.generateId();
    connection.setRequestProperty("Pragma", "no-cache");
    connection.setRequestProperty("Cache-Control", "no-cache, no-transform");
    if (skippedBytes > 0L)
    {
     Log2.debug("XMSMediaManager", "RESUMABLE-DOWNLOAD...skipping:" + skippedBytes + " bytes");
     // Asks only for the rest of the file: 4096 bytes already saved give "bytes=4096-".
     connection.setRequestProperty("Range", "bytes=" + skippedBytes + "-");
    }
    if (acceptType != null)
    {
     connection.setRequestProperty("Accept", acceptType);
    }
    int responseCode = connection.getResponseCode();
    String responseMessage = connection.getResponseMessage();
    int contentLength = connection.getContentLength2();
    Log2.debug("XMSMediaManager", "Download content-length:" + contentLength);
    switch (responseCode)
    {
     case HttpURLConnection.HTTP_OK:
     // 206 is the answer to a Range request; its body goes on from where the partial file ends.
     case HttpURLConnection.HTTP_PARTIAL:
      input = connection.getInputStream();
      break;
     case HttpURLConnection.HTTP_MOVED_PERM:
     case HttpURLConnection.HTTP_MOVED_TEMP:
     case HttpURLConnection.HTTP_SEE_OTHER:
      String location = connection.getRequestProperty("location");
      connection.disconnect();
      if (!mediaUrl.equals(location))
      {
       // The new URL is queued on the same single-thread executor, so it runs after this attempt
       // ends; when the location equals the current URL nothing is queued.
       scheduleDownload(mediaId, location, mediaType, listener);
      }
      // the current attempt is still reported as failed
     default:
      Log2.debug("XMSMediaManager", "Error on downloadAndSaveMediaData(). responseCode: " + responseCode
       + ", message: " + connection.getResponseMessage() + ", url: " + mediaUrl);

      throw new HttpStatusException(responseCode, responseMessage);
    }
    String contentType = connection.getRequestProperty("Content-Type");
    Log2.debug("XMSMediaManager", "responseContentType: " + contentType);
    // A JSON body instead of media means the server returned an error description, which is parsed
    // into a ProtocolException2.
    if ((contentType != null) && (contentType.contains("application/json")))
    {
     String resultStr = ByteUtils.decodeString(StreamUtils.readAll(input, true));
     Log2.debug("XMSMediaManager", "JSON Result: " + resultStr);
     PropertiesResult result = new PropertiesResult(mediaUrl, requestId, resultStr);
     if (result.hasError("errorCode"))
     {
      boolean waitForRetry = false;
      ProtocolException2 exception = ProtocolExceptions.fromResponse(result);
      Log2.debug("XMSMediaManager", "Error on restful call - " + mediaUrl + ": " + exception.getMessage(), exception);
      switch (exception.getErrorId())
      {
       case ProtocolException.TRANSCODING_IS_NOT_YET_FINISHED:
        // retryCount starts at the caller's value and rises by one per retry; from 0 that allows
        // five waits (counts 0 to 4), and at 5 the error is reported through notifyDownloadError.
        if (retryCount < 5)
        {
         waitForRetry = true;
        }
        else
        {
         Log2.debug("XMSMediaManager", "exceeded amount of retry attempts for: " + mediaUrl);
        }
        break;
       case ProtocolException.PARAMETER_VALUE_NOT_VALID:
        if ("Range".equalsIgnoreCase(exception.getParameter("errorParameters:paramName")))
        {
         Log2.debug("XMSMediaManager", "Problems trying to perform a resumable download...retrying!");
         // Turning resume off makes the next pass delete the partial file and download from the
         // start.
         enableResume = false;
         shouldRetry = true;
        }
        break;
      }
      if (waitForRetry)
      {
       // wait for the retry period given by the server (in seconds, 15 by default)
       shouldRetry = true;
       long retrySeconds = 15L;
       try
       {
        // A retryPeriod of "30" waits 30000 ms; a missing or non-numeric value keeps 15 seconds,
        // and zero or less retries at once.
        retrySeconds = Long.parseLong(exception.getParameter("errorParameters:retryPeriod"));
       }
       catch (NumberFormatException e)
       {
       }
       if (retrySeconds > 0L)
       {
        long retryTime = retrySeconds * 1000L + System.currentTimeMillis();
        // The wait ends only when the deadline has passed, so an interrupted or early sleep is
        // followed by another sleep of the time left; interrupts are swallowed.
        while (true)
        {
         long now = System.currentTimeMillis();
         if (now >= retryTime)
         {
          break;
         }
         try
         {
          Thread.sleep(retryTime - now + 10L);
         }
         catch (InterruptedException e)
         {
         }
        }
       }
      }
      else if (!shouldRetry)
      {
       notifyDownloadError(mediaUrl, listener, exception);
      }
     }
    }
    else
    {
     Log2.debug("XMSMediaManager", "Downloading from url: " + mediaUrl);
     // Opened in append mode so new bytes are written after any resumed part.
     output = new FileOutputStream(tmpFile, true);
     if (listener != null)
     {
      input = new ProgressInputStream(mediaUrl, input, listener, contentLength);
     }
     StreamUtils.copy(input, output);
     output.flush();

     // Only a non-empty partial file is promoted; renaming it onto the final name is what makes
     // checkMediaExists see the media.
     if ((tmpFile.length() > 0L) && (tmpFile.renameTo(mediaFile)))
     {
      Log2.debug("XMSMediaManager", "Storing file: " + mediaFile);
      String dataTypeFromHeader = null;
      if (contentType != null)
      {
       // Takes the part before the first ';' as the MIME type: "video/mp4; codecs=x" gives
       // "video/mp4". A header without ';' (or starting with it) keeps the default per media type.
       int index = contentType.indexOf(';');
       if (index > 0)
       {
        dataTypeFromHeader = contentType.substring(0, index);
       }
      }

      if (dataTypeFromHeader != null)
      {
       dataType = dataTypeFromHeader;
      }

      // The media scanner indexes the file, and MediaDurationUpdater receives the result along
      // with the type, listener and URL.
      ImageUtils.scanFile(XmsControl.getInstance().getAppContext(), mediaFile.getAbsolutePath(), dataType,
       new MediaDurationUpdater(this, mediaType, listener, mediaUrl));
     }
     else
     {
      Log2.debug("XMSMediaManager", "File downloaded or rename failed. File length: " + tmpFile.length());
      if (listener != null)
      {
       listener.onError2(mediaUrl, null);
      }
      // Removes an empty partial file, or one whose rename failed, so the next download starts
      // from nothing.
      tmpFile.delete();
     }
    }
   }
   catch (Exception e)
   {
    // Any failure, including the HttpStatusException thrown above, is logged and passed to the
    // listener; shouldRetry is then false, so the loop ends.
    FlurryLogger.getInstance().logError("Error on downloadAndSaveMediaData(" + mediaUrl + ")",
     String.valueOf(e.getMessage()), "XMSMediaManager");
    Log2.debug("XMSMediaManager", "Error on downloadAndSaveMediaData(" + mediaUrl + ")", e);
    if (listener != null)
    {
     listener.onError2(mediaUrl, e);
    }
   }
   finally
   {
    StreamUtils.closeStream(input);
    StreamUtils.closeOutput(output);
    StreamUtils.closeResource(connection);
   }

   if (!shouldRetry)
   {
    break;
   }
   Log2.debug("XMSMediaManager", "Performing a retry without resumable-download in case of parameter not valid");

   retryCount++;
  }
 }

 /**
  * Reports a server-side error twice: to the download listener if there is one, and as an event
  * through the app's event dispatcher.
  */
 private void notifyDownloadError(String mediaUrl, ProgressListener listener, ProtocolException2 exception)
 {
  if (listener != null)
  {
   listener.onError2(mediaUrl, exception);
  }
  app.getEventDispatcher().accept(exception);
 }

 public final File getFileForUri(Uri uri, String mimeType)
 {
  // Any MIME type starting with "video", in any case, counts as a video: "VIDEO/MP4" gives 3 and
  // "image/jpeg" gives 1. A null mimeType throws NullPointerException.
  int type = mimeType.toLowerCase(Locale.US).startsWith("video") ? 3 : 1;
  String mediaId = XMSMediaProvider.getMediaId(uri, app.getAppContext().getPackageName());
  return resolveMediaFile(mediaId, type);
 }

 /**
  * Copies a recorded video into the video directory as <md5>.3gp, saves the id-to-md5 entry in
  * PersistentVars and records the copy in the MediaStore video table. Nothing happens for a null
  * URI.
  */
 public final void backupVideo(String mediaId, Uri uri, ContentValues metadata)
 {
  if (uri != null)
  {
   String src = null;
   String[] projection = {
    "_data"
   };
   Cursor cursor = null;
   try
   {
    cursor = app.getAppContext().getContentResolver().query(uri, projection, null, null, null);
    // The file path comes from the provider's _data column when it returns a row; otherwise the
    // URI's own path is used.
    src = cursor != null && cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("_data")) : uri
     .getPath();
   }
   finally
   {
    if (cursor != null)
    {
     cursor.close();
    }
   }
   File tmpFile = new File(src);
   FileInputStream input = null;
   FileOutputStream output = null;
   try
   {
    String md5Hex = null;
    synchronized (md5ByMediaId)
    {
     md5Hex = md5ByMediaId.get(mediaId);
    }
    if (md5Hex == null)
    {
     // Hashing the whole file is costly, so its md5 is cached per media id; the lock is released
     // during hashing, so two threads may hash the same file, each storing the same value.
     md5Hex = AndroidUtils.md5OfFile(tmpFile);

     synchronized (md5ByMediaId)
     {
      md5ByMediaId.put(mediaId, md5Hex);
     }
    }
    String fileName = appendExtension(md5Hex, 3);
    if (fileName != null)
    {
     // Persisting the md5 lets the constructor rebuild md5ByMediaId, so checkVideoExists and
     // resolveMediaFile can find the copy after a restart.
     PersistentVars.putVideoString(mediaId, md5Hex);
     File file = new File(videoDir, fileName);
     // Identical content gives the same md5 name, so a copy already made is not made again.
     if (!file.exists())
     {
      input = new FileInputStream(src);
      output = new FileOutputStream(file);
      FileChannel readChannel = input.getChannel();
      try
      {
       output.getChannel().transferFrom(readChannel, 0L, readChannel.size());
      }
      catch (IOException e)
      {
       // Deleting a partly copied file keeps the exists() check above from treating it as a
       // finished backup later.
       file.delete();
       throw e;
      }
      ContentValues resolverMetadata = new ContentValues();
      ContentValues storedMetadata = XmsControl.getInstance().getLifecycle().queryMetadata(uri);
      if (storedMetadata != null)
      {
       resolverMetadata.putAll(storedMetadata);
      }

      if (metadata != null)
      {
       resolverMetadata.putAll(metadata);
      }

      Log2.debug("XMSMediaManager", "insertNewMediaMetadataIfNecessary for file: " + file);
      if (resolverMetadata == null)
      {
       resolverMetadata = new ContentValues();
      }
      Uri insert = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
      // The source row's _id is dropped and _data and album are set, so the values describe the
      // new copy and not the original row.
      resolverMetadata.remove("_id");
      resolverMetadata.put("_data", file.getAbsolutePath());
      resolverMetadata.put("album", "XMS Videos");

      int rows = 0;

      // Rows are matched on the copy's absolute path; the update is tried first so a row already
      // present is not inserted again.
      String query = "_data = \"" + file.getAbsolutePath() + "\"";
      if (insert != null)
      {
       try
       {
        rows = (query != null) ? app.getAppContext().getContentResolver()
         .update(insert, resolverMetadata, query, null)
         : 0;
       }
       catch (Exception e)
       {
        Log2.info("XMSMediaManager", "Attempt to update media metadata failed for file:" + file);
       }
       finally
       {
        // insert the metadata when no existing row was updated
        if (rows == 0)
        {
         try
         {
          Log2.info("XMSMediaManager", "New Metadata inserted...URI: "
           + this.app.getAppContext().getContentResolver()
           .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, resolverMetadata));
         }
         catch (IllegalArgumentException e)
         {
          // Android 10 and later refuse a _data value, as they refused the update above
          Log2.info("XMSMediaManager", "Attempt to insert media metadata failed for file:" + file);
         }
        }
        else
        {
         Log2.info("XMSMediaManager", "Metadata updated..");
        }
       }
      }
     }
    }
   }
   catch (FileNotFoundException e)
   {
    Log2.debug("XMSMediaManager", "Error in video backup", e);
   }
   catch (IOException e)
   {
    Log2.debug("XMSMediaManager", "Error in video backup", e);
   }
   finally
   {
    StreamUtils.closeStream(input);
    StreamUtils.closeOutput(output);
   }
  }
 }

 /**
  * Copies every column of the first row at the URI into ContentValues, trying each value as
  * String, then long, then double. An empty or null cursor gives empty values, and the cursor is
  * always closed.
  */
 private ContentValues queryMetadata(Uri uri)
 {
  ContentValues metadata = new ContentValues();

  Cursor metadataCursor = null;
  try
  {
   metadataCursor = app.getAppContext().getContentResolver().query(uri, null, null, null, null);
   if ((metadataCursor != null) && (metadataCursor.moveToFirst()))
   {
    for (int i = 0; i < metadataCursor.getColumnCount(); i++)
    {
     String fieldName = metadataCursor.getColumnName(i);
     try
     {
      String fieldValue = metadataCursor.getString(i);
      metadata.put(fieldName, fieldValue);
     }
     catch (Exception counters)
     {
      try
      {
       long fieldValue = metadataCursor.getLong(i);
       metadata.put(fieldName, Long.valueOf(fieldValue));
      }
      catch (Exception counters2)
      {
       try
       {
        double fieldValue = metadataCursor.getDouble(i);
        metadata.put(fieldName, Double.valueOf(fieldValue));
       }
       catch (Exception counters3)
       {
        // no matter what type, skip it if we cannot get the value
       }
      }
     }
    }
   }
  }
  finally
  {
   if (metadataCursor != null)
   {
    metadataCursor.close();
   }
  }

  return metadata;
 }

 /**
  * Photos are resolved through the lifecycle's mediaCache by id. Videos return the file in the
  * video directory only when it exists; otherwise the result is null, as it is for other types.
  */
 public final File resolveMediaFile(String mediaId, int mediaType)
 {
  File path = null;
  switch (mediaType)
  {
   case 1:
    path = this.app.getLifecycle().mediaCache.getFile(mediaId);
    break;
   case 3:
    String filename = getMediaFileName(mediaId, mediaType);
    File video = filename != null ? new File(videoDir, filename) : null;
    if (video != null && video.exists())
    {
     path = video;
    }
    break;
  }
  return path;
 }

 /**
  * Throws when external storage is not mounted or the video directory cannot be created. The name
  * uses the current time to the second, so two calls in the same second get the same URI.
  */
 public final Uri newVideoUri()
 {
  if (!AndroidUtils.isExternalStorageMounted())
  {
   throw new RuntimeException("SD card not available");
  }

  File parent = new File(videoDir);
  if ((!parent.exists()) && (!parent.mkdirs()))
  {
   String errorString = "failed to create directory: " + parent;
   Log2.logError("XMSMediaManager", errorString);
   throw new RuntimeException(errorString);
  }

  SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
  String videoFilename = "VID_" + sdf.format(new Date()) + ".3gp";

  return Uri.fromFile(new File(parent, videoFilename));
 }

 public final boolean isMediaAvailable(MediaChatMessage message)
 {
  return checkMediaAvailable(message, true);
 }

 /**
  * performCheck lets a video check be answered from cachedFileNames; with false the disk is always
  * checked.
  */
 public final boolean checkMediaAvailable(MediaChatMessage message, boolean performCheck)
 {
  return checkMediaExists(message.getId(), message.getMediaUrl(), message.getMediaType(), performCheck);
 }

 private boolean checkMediaExists(String mediaId, String mediaUrl, int messageType, boolean checkCache)
 {
  boolean exists = false;
  switch (messageType)
  {
   case 1:
    exists = checkImageExists(mediaId, mediaUrl);
    break;
   case 3:
    exists = checkVideoExists(mediaId, mediaUrl, checkCache);
    break;
  }

  return exists;
 }

 /**
  * The md5 comes from md5ByMediaId or, failing that, from the URL, and is then kept in the map;
  * with neither the video counts as missing.
  */
 private boolean checkVideoExists(String mediaId, String mediaUrl, boolean checkCache)
 {
  boolean exists = false;

  String idMd5 = null;
  synchronized (md5ByMediaId)
  {
   idMd5 = md5ByMediaId.get(mediaId);
   if (idMd5 == null)
   {
    idMd5 = ImageUtils.extractMd5FromUrl(mediaUrl);
    if (idMd5 != null)
    {
     md5ByMediaId.put(mediaId, idMd5);
    }
   }
  }

  if (idMd5 != null)
  {
   synchronized (cachedFileNames)
   {
    // When checkCache is true, a remembered md5 answers at once without touching the disk.
    exists = (checkCache) && (cachedFileNames.contains(idMd5));
    if (!exists)
    {
     String filename = appendExtension(idMd5, 3);
     if (filename != null)
     {
      File path = new File(videoDir, filename);
      // An empty file is not counted, so a 0-byte leftover does not mark the video present.
      exists = (path.exists()) && (path.length() > 0L);
      if (exists)
      {
       cachedFileNames.add(idMd5);
      }
      else if (!checkCache)
      {
       // Only a forced disk check removes a stale entry; cached checks leave the set as it was.
       cachedFileNames.remove(idMd5);
      }
     }
    }
   }
  }
  return exists;
 }

 private boolean checkImageExists(String mediaId, String mediaUrl)
 {
  return (mediaCache.contains(mediaId)) || ((mediaUrl != null) && (mediaCache.contains(mediaUrl)));
 }

 /**
  * Returns the duration column of the MediaStore row for the video, or -1 when the message is not
  * a video, no row matches, or the column cannot be read.
  */
 public final long getVideoDuration(MediaChatMessage message)
 {
  long duration = -1L;
  switch (message.getMediaType())
  {
   case 3:
    Cursor cursor = null;
    try
    {
     // The media URL is passed as the id; for videos getMediaFileName takes the md5 out of it to
     // build the file name.
     cursor = queryMediaCursor(message.getMediaUrl(), 3);
     if ((cursor != null) && (cursor.moveToFirst()))
     {
      try
      {
       duration = cursor.getLong(cursor.getColumnIndex("duration"));
      }
      catch (Exception e)
      {
      }
     }
    }
    finally
    {
     if (cursor != null)
     {
      cursor.close();
     }
    }
    break;
  }

  return duration;
 }

 /**
  * Finds the MediaStore row whose _data equals the full path of the media file. Returns null for a
  * null id or a type other than 1 or 3; the caller owns the cursor and must close it.
  */
 public final Cursor queryMediaCursor(String mediaId, int mediaType)
 {
  Cursor cursor = null;

  if (mediaId != null)
  {
   Uri contentUri = null;
   String imagesPath = null;
   switch (mediaType)
   {
    case 1:
     contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
     imagesPath = photoDir;
     break;
    case 3:
     contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
     imagesPath = videoDir;
     break;
   }

   if (imagesPath != null)
   {
    final String fileName = getMediaFileName(mediaId, mediaType);
    final String absoluteFilename = imagesPath + File.separator + fileName;
    String query = "_data = \"" + absoluteFilename + "\"";
    String[] projection = null;
    cursor = app.getAppContext().getContentResolver().query(contentUri, projection, query, null, null);
   }
  }

  return cursor;
 }

 /**
  * For a video whose id yields no md5, falls back to the md5 stored in md5ByMediaId by backupVideo
  * or checkVideoExists.
  */
 private String getMediaFileName(String mediaId, int mediaType)
 {
  String historyMediaId = buildFileName(mediaId, mediaType);
  if ((historyMediaId == null) && (mediaType == 3))
  {
   synchronized (md5ByMediaId)
   {
    String md5 = md5ByMediaId.get(mediaId);
    historyMediaId = appendExtension(md5, mediaType);
   }
  }
  return historyMediaId;
 }

 /**
  * Type 1 hashes the whole string; any other type takes the md5 embedded in it, giving null when
  * there is none.
  */
 private String buildFileName(String mediaUrl, int mediaType)
 {
  String fileName = null;
  switch (mediaType)
  {
   case 1:
    fileName = AndroidUtils.md5Hex(mediaUrl);
    break;
   default:
    fileName = ImageUtils.extractMd5FromUrl(mediaUrl);
  }
  return appendExtension(fileName, mediaType);
 }

 /**
  * Lowercases the name and adds ".jpg" for type 1 or ".3gp" for type 3: "AB12" with type 3 gives
  * "ab12.3gp". Other types get no extension, and null stays null.
  */
 private static String appendExtension(String fileName, int messageType)
 {
  if (fileName != null)
  {
   fileName = fileName.toLowerCase();
   switch (messageType)
   {
    case 1:
     fileName = fileName + ".jpg";
     break;
    case 3:
     fileName = fileName + ".3gp";
   }
  }
  return fileName;
 }

 /**
  * Starts a download only when external storage is mounted, passing the message and the app's
  * CounterMap state to the lifecycle; otherwise a no-SD-card toast is shown.
  */
 public final void startMediaDownload(MediaChatMessage message)
 {
  if (AndroidUtils.isExternalStorageMounted())
  {
   CounterMap countersMap = app.getState();
   app.getLifecycle().downloadMedia(message, countersMap);
  }
  else
  {
   AndroidUtils.runToast(app.getAppContext(), app.getAppContext().getString(R.string.xms_error_nosdcard), 1, true);
  }
 }
}
