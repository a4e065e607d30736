/*
 * Uploads media to a server in the background and reports each outcome to registered listeners. A
 * public upload call checks for an access token, then queues work on uploadExecutor. That work
 * sends data under 10 KB as one request and larger data through a two-step resumable upload. Both
 * paths sign the data with the token secret and skip the network when that signature already maps
 * to a stored URL. The media server address is fetched once by a check call and cached in the
 * session, then cleared after any failed upload so the next upload looks it up again.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.ProtocolException;
import com.ralnerex.sdk.ProtocolParameters;
import com.ralnerex.sdk.events.MediaEvent;
import com.ralnerex.sdk.io.MediaDataProvider;
import com.ralnerex.sdk.io.StreamDataDescriptor;
import com.ralnerex.sdk.network.RESTfulResult;
import com.ralnerex.sdk.network.RESTfulServiceFactory;
import com.ralnerex.util.Executor;
import com.ralnerex.util.Log;
import com.ralnerex.util.ProgressListener;
import com.ralnerex.util.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MediaControl {

    private static final String TAG = "MediaControl";

    /**
     * Template for the server lookup; getLoadBalancedMethodType rebuilds the other templates with
     * the URL this call returns in place of the property key string given here.
     */
    protected static final RESTfulServiceFactory.MethodType MEDIA_CHECK_JSON =
            RESTfulServiceFactory.MethodTypeBuilder.create(
                    "check", "json",
                    "ralnerex.restfulservices.mds.url",
                    "GET",
                    "application/x-www-form-urlencoded; charset=UTF-8", "2",
                    false, false, false
            );

    /**
     * Used twice per resumable upload: first with the head bytes, then with the rest of the
     * stream.
     */
    protected static final RESTfulServiceFactory.MethodType RESUMABLE_UPLOAD =
            RESTfulServiceFactory.MethodTypeBuilder.create(
                    "resumable-upload", "json",
                    "ralnerex.restfulservices.mds.url",
                    "POST",
                    "application/octet-stream", "2",
                    false, true, false
            );

    /**
     * Carries the whole data in one multipart request for the standard path.
     */
    protected static final RESTfulServiceFactory.MethodType UPLOAD =
            RESTfulServiceFactory.MethodTypeBuilder.create(
                    "upload", "json",
                    "ralnerex.restfulservices.mds.url",
                    "POST",
                    "multipart/form-data", "2",
                    false, true, false
            );

    protected static final RESTfulServiceFactory.MethodType DOWNLOAD =
            RESTfulServiceFactory.MethodTypeBuilder.create(
                    "download", "json",
                    "ralnerex.restfulservices.mds.url",
                    "GET",
                    "application/x-www-form-urlencoded; charset=UTF-8", "2",
                    false, true, false
            );

    protected static final RESTfulServiceFactory.MethodType DOWNLOAD_THUMBNAIL =
            RESTfulServiceFactory.MethodTypeBuilder.create(
                    "thumb", "json",
                    "ralnerex.restfulservices.mds.url",
                    "GET",
                    "application/x-www-form-urlencoded; charset=UTF-8", "2",
                    false, true, false
            );


    /**
     * Data of 10240 bytes or more goes the resumable way; 10239 bytes still goes through
     * standardUpload.
     */
    private static final int RESUMABLE_UPLOAD_MIN_SIZE = 10 * 1024;
    /**
     * Default head length that is signed and sent as the first resumable chunk; a 409 or 413 reply
     * may set a different length for the retry.
     */
    private static final int FILE_HEAD_SIZE = 4 * 1024;


    /**
     * Session property that caches the discovered media server URL across uploads.
     */
    private static final String PROPERTY_MEDIA_SERVER_URL = "media.server.url";
    /**
     * Guarded by synchronizing on the Vector itself in add, remove and notify.
     */
    private final Vector listeners = new Vector();

    private Client client;
    private final Executor uploadExecutor = new Executor();

    /**
     * Holds each id whose first resumable chunk was accepted but whose remainder has not yet
     * finished; a present key makes the next first request carry the resume flag.
     */
    private final Hashtable resumableUploadMap = new Hashtable();
    /**
     * Maps a data signature to the mediaUrl the server returned, so data with the same signature
     * is not sent again; entries are only added here.
     */
    private final Hashtable uploadedDataURLMapping = new Hashtable();

    /**
     * Uploads media from dataProvider on an asynchronous manner. The operation result
     * will be notified as a MediaEvent sent to the MediaEventListeners. No Progress will be
     * notified through this method.
     *
     * @param id           The Id related to the media being uploaded.
     * @param dataProvider
     * @param session
     */
    public void uploadMedia(final String id, final MediaDataProvider dataProvider,
                            final ClientSession session) {
        // Same flow with no progress callbacks.
        uploadMedia(id, dataProvider, session, null);

    }

    /**
     * Uploads media from dataProvider on an asynchronous manner. The operation result
     * will be notified as a MediaEvent sent to the MediaEventListeners. This method
     * allows to have a ProgressListener to keep track of the upload.
     *
     * @param id               The Id related to the media being uploaded. Required if a
     *                         ProgressListener is set.
     * @param dataProvider
     * @param session
     * @param progressListener
     */
    public void uploadMedia(final String id, final MediaDataProvider dataProvider,
                            final ClientSession session, final ProgressListener progressListener) {

        // Sanity check
        String accessToken = session.getProperty("access_token");
        // Checked on the caller's thread, so a missing token fails at once instead of inside the
        // background task.
        if (accessToken == null) {
            throw new NullPointerException("Access token can't be null!");
        }

        // Returns before the upload starts; the outcome reaches callers only through listener
        // events and the optional ProgressListener.
        uploadExecutor.execute(new Runnable() {
            public void run() {

                try {
                    String url = uploadData(id, dataProvider, session, progressListener);
                    if (progressListener != null) {
                        // The progress listener hears of completion before the success event goes
                        // out.
                        progressListener.onCompleted(id);
                    }
                    notifyMediaStateChanged(new MediaEvent(MediaEvent.Type.UPLOAD_SUCCESSFUL, id, url));
                } catch (ProtocolException e) {
                    // Clearing the cached server URL makes the next upload run the check call
                    // again.
                    clearSavedMediaServerURL(session);
                    // getClient() is dereferenced here, so setClient must have been called before
                    // a protocol failure can arrive.
                    if (getClient().getProtocolExceptionHandler() != null) {
                        getClient().getProtocolExceptionHandler().handleProtocolException(e);
                    }
                    notifyMediaStateChanged(new MediaEvent(MediaEvent.Type.UPLOAD_FAILED, id, e));
                    if (progressListener != null) {
                        progressListener.onError(id, e);
                    }
                } catch (Exception e) {
                    clearSavedMediaServerURL(session);
                    Log.e(TAG, "Error uploading media", e);
                    notifyMediaStateChanged(new MediaEvent(MediaEvent.Type.UPLOAD_FAILED, id, e));
                    if (progressListener != null) {
                        progressListener.onError(id, e);
                    }
                } finally {
                    // Closing if necessary
                    try {
                        // Whatever the outcome, the descriptor for this id is requested again with
                        // false and its stream closed; failures here are only logged.
                        InputStream stream = dataProvider.getStreamDataDescriptor(id, false).getInputStream();
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException e) {
                                // making the compiler happy
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error on closing stream...", e);
                    }
                }
            }
        });
    }

    private String uploadData(final String id, final MediaDataProvider dataProvider,
                              final ClientSession session, final ProgressListener progressListener)
            throws ProtocolException, IOException {

        String url;

        // The reported size alone picks the path; the data is not read here.
        int fileSize = dataProvider.getStreamDataDescriptor(id).getDataSize();

        if (fileSize < RESUMABLE_UPLOAD_MIN_SIZE) {
            Log.i(TAG, "MC.uploadData: standard upload, size: " + fileSize);
            url = standardUpload(id, dataProvider, session, progressListener, 0);
        } else {
            Log.i(TAG, "MC.uploadData: resumable upload, size: " + fileSize);
            url = resumableUploadData(id, dataProvider, session, FILE_HEAD_SIZE, progressListener, 0);
        }
        return url;
    }

    private String standardUpload(final String id, final MediaDataProvider dataProvider,
                                  final ClientSession session, final ProgressListener progressListener,
                                  final int retry)
            throws ProtocolException, IOException {

        // A retry asks the provider for the descriptor with true instead of false.
        StreamDataDescriptor streamDataDescriptor = dataProvider.getStreamDataDescriptor(id, retry != 0);
        // The whole data is held in memory for signing and sending.
        byte[] fileData = Utilities.streamToBytes(streamDataDescriptor.getInputStream(), false);
        if (fileData == null) {
            throw new NullPointerException("fileData cannot be null!");
        }

        if (progressListener != null && id == null) {
            throw new IllegalArgumentException("Upload ID must be provided if the ProgressListener is set.");
        }

        String accessToken = session.getProperty("access_token");
        String tokenID = Utilities.extractTokenID(accessToken);
        String tokenSecret = Utilities.extractTokenSecret(accessToken);

        Hashtable params = new Hashtable();
        params.put("token_id", tokenID);
        // The signature covers the full data and keys the URL cache.
        String signature = Utilities.calculateSignature(tokenSecret, fileData);

        // On a cache hit the stored URL is returned with no request.
        String url = (String) uploadedDataURLMapping.get(signature);
        if (url != null) {
            Log.d(TAG, "File already uploaded..." + url);

        } else {
            params.put("mediaType", dataProvider.getContentType());
            params.put("signature", signature);

            if (id != null) {
                params.put("outgoing-progress-id", id);
            }
            params.put("post-body", fileData);

            // Resolves, and on a cache miss fetches, the server URL before each upload.
            RESTfulServiceFactory.MethodType methodType = getLoadBalancedMethodType(tokenID, session, UPLOAD);
            RESTfulServiceFactory factory = RESTfulServiceFactory.getRESTfulServiceFactory();
            try {
                RESTfulResult result = factory.callService(methodType, session, params, progressListener);
                url = result.getString("mediaUrl");
                uploadedDataURLMapping.put(signature, url);
            } catch (ProtocolException e) {
                // Only 413 is retried: the server URL is cleared and the upload repeats once with
                // retry 1; a second 413 or any other code is rethrown.
                switch (e.getErrorId()) {
                    case 413:
                        clearSavedMediaServerURL(session);
                        if (retry < 1) {
                            return standardUpload(id, dataProvider, session, progressListener, retry + 1);
                        }
                        break;
                }
                throw e;
            }
        }
        return url;
    }

    /**
     * The first request sends the head bytes with the total size and learns how many bytes the
     * server already holds; the second streams the rest from that offset.
     */
    private String resumableUploadData(final String id, final MediaDataProvider dataProvider,
                                       final ClientSession session, final int headSize,
                                       final ProgressListener progressListener, final int retry)
            throws ProtocolException, IOException {
        if (dataProvider == null) {
            throw new NullPointerException("dataProvider cannot be null!");
        }

        if (progressListener != null && id == null) {
            throw new IllegalArgumentException("Upload ID must be provided if the ProgressListener is set.");
        }

        // Get the file descriptor
        StreamDataDescriptor streamDataDescriptor = dataProvider.getStreamDataDescriptor(id, retry != 0);

        // Stores the file size
        int totalFileSize = streamDataDescriptor.getDataSize();

        String accessToken = session.getProperty("access_token");
        String tokenID = Utilities.extractTokenID(accessToken);
        String tokenSecret = Utilities.extractTokenSecret(accessToken);

        // Generate a signature based on the first N bytes.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(headSize);

        InputStream is = Utilities.streamCopy(streamDataDescriptor.getInputStream(), baos, 0, headSize);
        streamDataDescriptor.setInputStream(is);// Continue reading from the stream returned by the copy
        byte[] startFileData = baos.toByteArray();
        // Only the head is signed, so two inputs sharing the same first headSize bytes map to the
        // same cached URL.
        String signature = Utilities.calculateSignature(tokenSecret, startFileData);
        String url = (String) uploadedDataURLMapping.get(signature);

        if (url != null) {
            Log.d(TAG, "File already uploaded..." + url);
        } else {
            // Build the parameters for checking if continuation is necessary and the
            // upload of the first chunk.
            Hashtable params = new Hashtable();
            params.put("token_id", tokenID);
            // Hashtable rejects null keys in get, put and remove, so a null id keeps no resume
            // state.
            if (id != null && resumableUploadMap.get(id) != null) {
                // This is usually a restart of a previous incomplete upload
                params.put(ProtocolParameters.RESTFUL_PARAM_RESUME, Boolean.TRUE);
            }
            params.put("mediaType", dataProvider.getContentType());
            // Total size lets the server compare against what it already holds.
            params.put("size", String.valueOf(totalFileSize));
            params.put("signature", signature);
            if (id != null) {
                params.put("outgoing-progress-id", id);
            }
            params.put("post-body", startFileData);

            // Perform the call         
            RESTfulServiceFactory.MethodType methodType = getLoadBalancedMethodType(tokenID, session, RESUMABLE_UPLOAD);
            RESTfulServiceFactory factory = RESTfulServiceFactory.getRESTfulServiceFactory();
            RESTfulResult result;
            int skipBytes;
            try {
                // No progress listener here; progress is only reported for the remainder.
                result = factory.callService(methodType, session, params);
                // The server tells how many bytes it already has
                try {
                    // A missing or unparsable count becomes an IOException, which the
                    // ProtocolException handler below does not catch, so it is not retried.
                    skipBytes = Integer.parseInt(result.getString("uploadedBytes"));
                } catch (Exception ex) {
                    throw new IOException("File upload failed.");
                }
                if (id != null) {
                    // Marks the id so a later upload with the same id sends the resume flag.
                    resumableUploadMap.put(id, id);
                }
            } catch (ProtocolException e) {
                // Cases fall through: 413 clears the URL, then 413 and 409 read requiredSize, then
                // all five drop the resume state and retry once. For example, a 409 with
                // requiredSize 8192 on the first try retries with headSize 8192 and retry 1; other
                // codes are rethrown.
                int newFileHead = headSize;
                switch (e.getErrorId()) {
                    case 413:
                        clearSavedMediaServerURL(session);
                    case 409:
                        // The server may demand a different head size for the next try.
                        try {
                            String requiredSize = e.getParameterValue("errorParameters:requiredSize");
                            newFileHead = Integer.parseInt(requiredSize);
                        } catch (Exception ex) {
                            // do nothing, newFileHead stays equal to the headSize used for this request
                        }
                    case 403:
                    case 408:
                    case 410:
                        if (id != null) {
                            resumableUploadMap.remove(id);
                        }
                        if (retry < 1) {
                            return resumableUploadData(id, dataProvider, session, newFileHead, progressListener, retry + 1);
                        }
                        break;
                }
                throw e;
            }
            // Continue with the rest of the data

            Log.i(TAG, "MC.resumableUpload skipping: " + skipBytes + " bytes of " + totalFileSize);
            // With total 50000 and uploadedBytes 4096, reading starts at 4096 and 45904 bytes
            // remain to send.
            streamDataDescriptor.setOffset(skipBytes);

            streamDataDescriptor.setAmountToBeRead(totalFileSize - skipBytes);

            params = new Hashtable();
            params.put("token_id", tokenID);
            params.put("signature", signature);
            if (id != null) {
                params.put("outgoing-progress-id", id);
            }
            // The descriptor itself is the body, so the remainder is read from the stream rather
            // than buffered.
            params.put("post-body", streamDataDescriptor);
            try {
                result = factory.callService(methodType, session, params, progressListener);
                if (id != null) {
                    // A finished upload drops the resume marker.
                    resumableUploadMap.remove(id);
                }
                url = result.getString("mediaUrl");
                uploadedDataURLMapping.put(signature, url);
            } catch (ProtocolException e) {
                // Cases fall through: 413 clears the URL; 413, 407 and 410 drop the resume state;
                // these and 408 then restart both steps once with the original headSize. After 408
                // the marker stays, so the restart sends the resume flag.
                switch (e.getErrorId()) {
                    case 413:
                        clearSavedMediaServerURL(session);
                    case 407:
                    case 410:
                        if (id != null) {
                            resumableUploadMap.remove(id);
                        }
                    case 408:
                        if (retry < 1) {
                            return resumableUploadData(id, dataProvider, session, headSize, progressListener, retry + 1);
                        }
                        break;
                }
                throw e;
            }
        }
        return url;
    }

    /**
     * Copies the template's name, response format, HTTP method, content type and flags into a new
     * method type whose URL is the resolved media server.
     */
    protected RESTfulServiceFactory.MethodType getLoadBalancedMethodType(String tokenID,
                                                                         ClientSession clientSession,
                                                                         RESTfulServiceFactory.MethodType methodType)
            throws ProtocolException, IOException {
        String mediaServerURL = getMediaServerURL(tokenID, clientSession);
        RESTfulServiceFactory.MethodType ret = RESTfulServiceFactory.MethodTypeBuilder.create(
                methodType.name(), methodType.getResponseFormat(),
                mediaServerURL,
                methodType.getMethod(), methodType.getContentType(), methodType.isLoadBalanceRequired(),
                methodType.isConnectionRequired(), methodType.isSecureHttp()
        );
        return ret;
    }

    /**
     * A cached session value is returned as is; otherwise the check call is made with token_id,
     * its "server" field is taken from an OK result, and the value is stored and persisted. A null
     * or empty server raises an IOException carrying the result.
     */
    protected String getMediaServerURL(String tokenID, ClientSession clientSession)
            throws ProtocolException, IOException {

        String mediaServerURL = clientSession.getProperty(PROPERTY_MEDIA_SERVER_URL);
        if (mediaServerURL == null) {
            Hashtable params = new Hashtable();
            params.put("token_id", tokenID);

            RESTfulServiceFactory factory = RESTfulServiceFactory.getRESTfulServiceFactory();
            RESTfulResult jsonResult = factory.callService(MEDIA_CHECK_JSON, clientSession, params);
            if (jsonResult != null && jsonResult.isOk()) {
                mediaServerURL = jsonResult.getString("server");
            }
            if (mediaServerURL == null || "".equals(mediaServerURL)) {
                throw new IOException("Couldn't retrieve the Server URL! JSONResult: " + jsonResult);
            }
            clientSession.setProperty(PROPERTY_MEDIA_SERVER_URL, mediaServerURL);
            clientSession.persist();
        }
        return mediaServerURL;
    }

    protected void clearSavedMediaServerURL(ClientSession clientSession) {
        Log.d(TAG, "Clearing the saved 'media server URL'.");
        // A null value removes the cache, so getMediaServerURL calls the server again next time.
        clientSession.setProperty(PROPERTY_MEDIA_SERVER_URL, null);
        clientSession.persist();
    }

    public void addListener(MediaEventListener mel) {
        synchronized (listeners) {
            // Equal listeners are added only once.
            if (!listeners.contains(mel)) {
                listeners.addElement(mel);
            }
        }
    }

    public void removeListener(MediaEventListener mel) {
        synchronized (listeners) {
            listeners.removeElement(mel);
        }
    }

    /**
     * Listeners are called outside the lock on listeners; one that throws is logged and the rest
     * still receive the event.
     */
    private void notifyMediaStateChanged(MediaEvent me) {
        Vector eventListeners;
        synchronized (listeners) {
            eventListeners = Utilities.newVector(listeners);
        }
        Enumeration eventListenersEnum = eventListeners.elements();
        while (eventListenersEnum.hasMoreElements()) {
            MediaEventListener mediaEventListener =
                    (MediaEventListener) eventListenersEnum.nextElement();
            try {
                mediaEventListener.mediaStateChanged(me);
            } catch (Throwable t) {
                Log.e(TAG, "Throwable thrown in " + mediaEventListener.getClass(), t);
            }
        }
    }


    /**
     * Only used to reach the protocol exception handler after a failed upload.
     */
    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }
}
