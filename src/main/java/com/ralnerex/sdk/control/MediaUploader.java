/*
 * Uploads a cached media file to the media server and returns the URL the server assigns to it.
 * upload checks for an access token and submits a MediaUploadTask to the executor, and uploadData
 * picks a single multipart request or the resumable protocol by size. The resumable path first
 * posts a leading block to learn how many bytes the server already holds. It then sends the rest
 * in one request or, when a chunk size is configured, in a loop of blocks. Every path signs data
 * with a key taken from the access token and resolves the server URL through a check request whose
 * answer is stored in ClientSession. IO failures are retried up to five times with a 300 ms pause,
 * and certain protocol errors once. When the provider is enabled, returned URLs are remembered so
 * a repeat upload of the same data skips the network.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.ConfigInfo;
import com.ralnerex.sdk.ProtocolException;
import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.sdk.ResumeToken;
import com.ralnerex.sdk.events.MediaEvent;
import com.ralnerex.sdk.media.MediaCache;
import com.ralnerex.sdk.media.StreamDataDescriptor;
import com.ralnerex.sdk.network.ApiEndpoint;
import com.ralnerex.sdk.network.ApiEndpointBuilder;
import com.ralnerex.sdk.network.RestServiceCaller;
import com.ralnerex.sdk.network.RestfulResult;
import com.ralnerex.util.Digest;
import com.ralnerex.util.Log2;
import com.ralnerex.util.ProgressListener;
import com.ralnerex.util.StreamUtils;
import com.ralnerex.util.TaskExecutor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class MediaUploader extends ClientBoundModel<MediaUploadListener, MediaEvent> {
    /**
     * Asks which media server to use. resolveMediaServer calls it only when ClientSession holds no
     * stored URL, and uses its server value as the base URL for the other two endpoints.
     */
    protected static final ApiEndpoint checkRequest = new ApiEndpointBuilder("check", "ralnerex.restfulservices.mds.url", "GET")
            .setApiVersion("2")
            .setCacheOptions(false, false)
            .disableCaching(false)
            .build();

    /**
     * Octet-stream endpoint shared by every resumable step: the leading-block request, the single
     * remainder request and each block request of uploadChunks.
     */
    protected static final ApiEndpoint resumableUploadRequest = new ApiEndpointBuilder("resumable-upload", "ralnerex.restfulservices.mds.url", "POST")
            .setContentType("application/octet-stream")
            .setApiVersion("2")
            .setCacheOptions(false, true)
            .disableCaching(false)
            .build();

    /**
     * Multipart endpoint used only by standardUpload, the path uploadData takes for files under
     * 10240 bytes.
     */
    protected static final ApiEndpoint uploadRequest = new ApiEndpointBuilder("upload", "ralnerex.restfulservices.mds.url", "POST")
            .setApiVersion("2")
            .setCacheOptions(false, true)
            .disableCaching(false)
            .setContentType("multipart/form-data")
            .build();

    /**
     * Receives each MediaUploadTask that upload submits; upload itself returns no result of the
     * transfer.
     */
    private final TaskExecutor executor = TaskExecutor.getInstance();
    /**
     * Keyed by transferId. An entry means the server has accepted a first resumable request for
     * that transfer, so the next request carries ResumeToken.RESUME.
     */
    private final Hashtable resumableUploadIds = new Hashtable();
    /**
     * Maps an upload signature (followed by the size for a resumable upload, whose signature covers
     * only the leading block) to the media URL the server returned for it. It is read and written
     * only when the data provider is enabled.
     */
    private final Hashtable uploadedUrls = new Hashtable();

    // Files under 10240 bytes go in a single request, larger ones through the resumable protocol.
    final String uploadData(String transferId, MediaCache dataProvider, ClientSession cs, ProgressListener listener) throws ProtocolException2, IOException {
        // The descriptor is fetched with false, the flag the upload methods pass on a first
        // attempt, only to read the size.
        int size = dataProvider.getDescriptor(transferId, false).getSize();
        String url;
        // Boundary example: 10239 bytes go through standardUpload, while 10240 bytes go resumable
        // with a 4096-byte leading block that the server may enlarge through INVALID_HEADER_SIZE.
        if (size < 10240) {
            Log2.info("MediaControl", "MC.uploadData: standard upload, size: " + size);
            url = this.standardUpload(transferId, dataProvider, cs, listener, 0);
        } else {
            Log2.info("MediaControl", "MC.uploadData: resumable upload, size: " + size);
            url = this.resumableUpload(transferId, dataProvider, cs, 4096, listener, 0);
        }
        return url;
    }

    public final void upload(String transferId, MediaCache data, ClientSession cs, ProgressListener listener) {
        // Checked at submission so a missing token fails here rather than later inside the task;
        // every upload path derives its token id and signing key from this token.
        if (ClientSession.getString("access_token") == null) {
            throw new NullPointerException("Access token can't be null!");
        } else {
            this.executor.submit(new MediaUploadTask(this, transferId, data, cs, listener));
        }
    }

    /**
     * Sends the whole file in one multipart request and returns the mediaUrl from the response.
     * attemptCount is 0 on the first call and grows with each recursive retry. One counter covers
     * both kinds of failure, so a SEE_OTHER_HOST_MEDIA_SERVICE error after an IO retry is no
     * longer retried.
     */
    final String standardUpload(String transferId, MediaCache dataProvider, ClientSession cs, ProgressListener listener, int attemptCount) throws ProtocolException2, IOException {
        // The flag is false on the first attempt and true on every retry; the stream is read in
        // full again each time.
        StreamDataDescriptor descriptor = dataProvider.getDescriptor(transferId, attemptCount != 0);
        byte[] buf = StreamUtils.readAll(descriptor.getStream(), false);
        if (buf == null) {
            throw new NullPointerException("fileData cannot be null!");
        } else if (listener != null && transferId == null) {
            throw new IllegalArgumentException("Upload ID must be provided if the ProgressListener is set.");
        } else {
            // The middle part of the token is sent as token_id and the last part is the key that
            // signs the bytes, so identical bytes under the same token give the same signature.
            String accessToken = ClientSession.getString("access_token");
            String tokenId = Digest.getMiddleToken(accessToken);
            String key = Digest.getLastToken(accessToken);
            Hashtable params = new Hashtable();
            params.put("token_id", tokenId);
            String sign = Digest.encrypt(key, buf);
            String url;
            // With the provider enabled, a signature already present in uploadedUrls returns the
            // stored URL before any server call is made.
            if (dataProvider.isEnabled()) {
                url = (String) this.uploadedUrls.get(sign);
                if (url != null) {
                    Log2.debug("MediaControl", "File already uploaded..." + url);
                    return url;
                }
            }

            params.put("mediaType", dataProvider.getFileName());
            params.put("signature", sign);
            params.put("mediaProfile", dataProvider.getMediaType());
            if (transferId != null) {
                params.put("outgoing-progress-id", transferId);
            }

            params.put("post-body", buf);
            // Resolved outside the try block, so an IOException from the check request propagates
            // without the retries below.
            ApiEndpoint endpoint = this.resolveMediaServer(tokenId, cs, uploadRequest);

            try {
                // The listener goes to callService2; this method reports no progress itself.
                url = RestServiceCaller.getInstance().callService2(endpoint, params, listener).getValue("mediaUrl");
                if (dataProvider.isEnabled()) {
                    this.uploadedUrls.put(sign, url);
                }

                Log2.info("MediaControl", "MC.standardUpload completed!");
                return url;
            } catch (ProtocolException2 ex) {
                switch (ex.getErrorId()) {
                    // The stored server URL no longer applies, so it is cleared and the retry's
                    // resolveMediaServer queries checkRequest again. Only a first attempt retries;
                    // otherwise control leaves the switch and the exception is rethrown.
                    case ProtocolException.SEE_OTHER_HOST_MEDIA_SERVICE:
                        clearServerUrl();
                        if (attemptCount <= 0) {
                            return standardUpload(transferId, dataProvider, cs, listener, attemptCount + 1);
                        }
                }

                throw ex;
            } catch (IOException ex) {
                // Attempts 0 to 4 retry after a 300 ms pause, so at most six requests are made and
                // a failure on attempt 5 is rethrown.
                if (attemptCount < 5) {
                    Log2.error("MediaControl", "Error on uploading media...retrying...attempt count: " + attemptCount, ex);

                    try {
                        // An interrupt only cuts the pause short; the retry still runs.
                        Thread.sleep(300L);
                    } catch (InterruptedException ignored) {
                    }

                    return standardUpload(transferId, dataProvider, cs, listener, attemptCount + 1);
                } else {
                    Log2.error("MediaControl", "Error on uploading media...exceeded amount of retries", ex);
                    throw ex;
                }
            }
        }
    }

    /**
     * Sends the leading block with the total size and signature and reads back how many bytes the
     * server already holds as uploadedBytes. It then hands the rest to finishResumableUpload or
     * uploadChunks. minimalRequired starts at 4096 and may be raised by the server, and later
     * retries carry the new value.
     */
    final String resumableUpload(String transferId, MediaCache dataProvider, ClientSession cs, int minimalRequired, ProgressListener listener, int attemptCount) throws ProtocolException2, IOException {
        if (dataProvider != null) {
            if (listener != null && transferId == null) {
                throw new IllegalArgumentException("Upload ID must be provided if the ProgressListener is set.");
            } else {
                StreamDataDescriptor file = dataProvider.getDescriptor(transferId, attemptCount != 0);
                int size = file.getSize();
                String accessToken = ClientSession.getString("access_token");
                String tokenId = Digest.getMiddleToken(accessToken);
                String key = Digest.getLastToken(accessToken);
                ByteArrayOutputStream out = new ByteArrayOutputStream(minimalRequired);
                InputStream is = file.getStream();
                is = StreamUtils.copyRange(is, out, 0, minimalRequired, true);
                file.setStream(is);
                byte[] buf = out.toByteArray();
                // Only this leading block is signed. The signature is sent with every later request
                // of this upload, and with the size it is the uploadedUrls key.
                String sign = Digest.encrypt(key, buf);
                String url;
                if (dataProvider.isEnabled()) {
                    // Example: signature S and size 20000 give the key S followed by 20000, the
                    // same key that finishResumableUpload and uploadChunks store.
                    url = (String) this.uploadedUrls.get(sign + size);
                    if (url != null) {
                        Log2.debug("MediaControl", "File already uploaded..." + url);
                        return url;
                    }
                }

                Hashtable params = new Hashtable();
                params.put("token_id", tokenId);
                // RESUME is set only after an earlier leading-block request for this transferId
                // has succeeded in this instance; without a transferId it is never set.
                if (transferId != null && this.resumableUploadIds.get(transferId) != null) {
                    params.put(ResumeToken.RESUME, Boolean.TRUE);
                }

                params.put("post-body", buf);
                params.put("mediaType", dataProvider.getFileName());
                params.put("size", String.valueOf(size));
                params.put("signature", sign);
                params.put("mediaProfile", dataProvider.getMediaType());
                if (transferId != null) {
                    params.put("outgoing-progress-id", transferId);
                }

                ApiEndpoint endpoint = this.resolveMediaServer(tokenId, cs, resumableUploadRequest);

                int skip;
                try {
                    // No listener is passed here; this request carries only the leading block.
                    RestfulResult result = RestServiceCaller.getInstance().callService4(endpoint, params);

                    try {
                        // A missing or non-numeric uploadedBytes becomes an IOException thrown
                        // inside the try, so the IOException retry below handles it like a network
                        // failure.
                        skip = Integer.parseInt(result.getValue("uploadedBytes"));
                    } catch (Exception ex) {
                        throw new IOException("File upload failed.");
                    }

                    if (transferId != null) {
                        // Marking the transfer here makes any later leading-block request for it
                        // carry RESUME.
                        this.resumableUploadIds.put(transferId, transferId);
                    }
                } catch (ProtocolException2 ex) {
                    // The cases fall through. SEE_OTHER_HOST_MEDIA_SERVICE also clears the server
                    // URL, and both it and INVALID_HEADER_SIZE try to take the server's
                    // requiredSize as the new block length. All five cases drop the resume mark
                    // and retry once, from a first attempt only; any later attempt reaches default
                    // and rethrows.
                    switch (ex.getErrorId()) {
                        case ProtocolException.SEE_OTHER_HOST_MEDIA_SERVICE:
                            clearServerUrl();
                        case ProtocolException.INVALID_HEADER_SIZE:
                            try {
                                // An absent or non-numeric requiredSize leaves minimalRequired
                                // unchanged for the retry.
                                minimalRequired = Integer.parseInt(ex.getParameter("errorParameters:requiredSize"));
                            } catch (Exception ignored) {
                            }
                        case ProtocolException.FILE_NOT_FOUND:
                        case ProtocolException.INTERNAL_IO_ERROR:
                        case ProtocolException.TOO_MANY_BYTES:
                            forgetResumable(transferId);
                            if (attemptCount <= 0) {
                                return resumableUpload(transferId, dataProvider, cs, minimalRequired, listener, attemptCount + 1);
                            }
                        default:
                            throw ex;
                    }

                } catch (IOException ex) {
                    // Same budget as standardUpload: attempts 0 to 4 retry after 300 ms, each
                    // restarting from the leading block.
                    if (attemptCount < 5) {
                        Log2.error("MediaControl", "Error on uploading media...retrying...attempt count: " + attemptCount, ex);

                        try {
                            Thread.sleep(300L);
                        } catch (InterruptedException ignored) {
                        }

                        return resumableUpload(transferId, dataProvider, cs, minimalRequired, listener, attemptCount + 1);
                    } else {
                        Log2.error("MediaControl", "Error on uploading media...exceeded amount of retries", ex);
                        throw ex;
                    }
                }

                Log2.info("MediaControl", "MC.resumableUpload skipping: " + skip + " bytes of " + size);
                int chunkSize = 0;

                try {
                    // A missing or non-numeric chunk size property leaves chunkSize at 0, which
                    // selects the single remainder request.
                    chunkSize = Integer.parseInt(ConfigInfo.getProperty("ralnerex.media.upload.chunk.size"));
                } catch (Exception ignored) {
                }

                if (chunkSize == 0) {
                    return this.finishResumableUpload(transferId, dataProvider, file, cs, size, minimalRequired, skip, attemptCount, tokenId, sign, listener, endpoint);
                } else {
                    return this.uploadChunks(transferId, dataProvider, size, skip, attemptCount, tokenId, sign, listener, endpoint, chunkSize);
                }
            }
        } else {
            throw new NullPointerException("dataProvider cannot be null!");
        }
    }

    /**
     * Sends everything after the server's uploadedBytes in one request through callService2, which
     * also receives the listener. Each failure path restarts resumableUpload from the leading
     * block, so the server is asked again how much it holds.
     */
    private String finishResumableUpload(String transferId, MediaCache dataProvider, StreamDataDescriptor file, ClientSession cs, int size, int minimalRequired, int alreadyUploaded, int attemptCount, String tokenId, String sign, ProgressListener listener, ApiEndpoint endpoint) throws ProtocolException2, IOException {
        try {
            // setLimit takes the uploaded count and setOffset the remaining count. Example: size
            // 20000 with 4096 already uploaded gives setLimit(4096) and setOffset(15904).
            file.setLimit(alreadyUploaded);
            file.setOffset(size - alreadyUploaded);
            Hashtable params = new Hashtable();
            params.put("token_id", tokenId);
            params.put("signature", sign);
            params.put("mediaProfile", dataProvider.getMediaType());
            if (transferId != null) {
                params.put("outgoing-progress-id", transferId);
            }

            // The descriptor itself is the body, unlike the leading-block request, which sends a
            // byte array.
            params.put("post-body", file);
            RestfulResult result = RestServiceCaller.getInstance().callService2(endpoint, params, listener);
            // The transfer is complete, so its resume mark is dropped and a new upload under this
            // transferId starts without RESUME.
            forgetResumable(transferId);
            String url = result.getValue("mediaUrl");
            if (dataProvider.isEnabled()) {
                this.uploadedUrls.put(sign + size, url);
            }

            Log2.info("MediaControl", "MC.resumableUpload completed!");
            return url;
        } catch (ProtocolException2 ex) {
            ex.printStackTrace();
            // Falls through: a changed server clears the URL, and it and the header and byte-count
            // errors also drop the resume mark. These cases and INTERNAL_IO_ERROR retry from the
            // leading block on a first attempt only. INTERNAL_IO_ERROR keeps the mark, so its
            // retry still sends RESUME.
            switch (ex.getErrorId()) {
                case ProtocolException.SEE_OTHER_HOST_MEDIA_SERVICE:
                    clearServerUrl();
                case ProtocolException.HEADER_NOT_FOUND:
                case ProtocolException.TOO_MANY_BYTES:
                    forgetResumable(transferId);
                case ProtocolException.INTERNAL_IO_ERROR:
                    if (attemptCount <= 0) {
                        return this.resumableUpload(transferId, dataProvider, cs, minimalRequired, listener, attemptCount + 1);
                    }
                default:
                    throw ex;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            // attemptCount is shared with resumableUpload, so IO retries from both methods count
            // against the same five.
            if (attemptCount < 5) {
                Log2.error("MediaControl", "Error on uploading media...retrying...attempt count: " + attemptCount, ex);

                try {
                    Thread.sleep(300L);
                } catch (InterruptedException ignored) {
                }

                return this.resumableUpload(transferId, dataProvider, cs, minimalRequired, listener, attemptCount + 1);
            } else {
                Log2.error("MediaControl", "Error on uploading media...exceeded amount of retries", ex);
                throw ex;
            }
        }
    }

    // Sends the rest of the file in blocks of at most chunkSize bytes, continuing from the server's uploadedBytes.
    private String uploadChunks(String transferId, MediaCache dataProvider, int size, int alreadyUploaded, int attemptCount, String tokenId, String sign, ProgressListener listener, ApiEndpoint endpoint, int chunkSize) throws ProtocolException2, IOException {
        // Stays null if the server already reports every byte and the loop never runs; null is
        // then returned and nothing is cached.
        String url = null;

        while (alreadyUploaded < size) {
            // A fresh descriptor is taken for each block, with the flag true. setLimit positions
            // it at the uploaded count and setOffset gets the block length.
            StreamDataDescriptor chunk = dataProvider.getDescriptor(transferId, true);
            chunk.setLimit(alreadyUploaded);

            try {
                Hashtable params = new Hashtable();
                params.put("token_id", tokenId);
                params.put("signature", sign);
                params.put("mediaProfile", dataProvider.getMediaType());
                params.put("mediaType", dataProvider.getFileName());
                params.put("size", String.valueOf(size));
                // Every block request carries RESUME, whatever resumableUploadIds holds.
                params.put(ResumeToken.RESUME, Boolean.TRUE);
                if (transferId != null) {
                    params.put("outgoing-progress-id", transferId);
                }
                params.put("post-body", chunk);
                // Example: size 20000, chunkSize 8192 and 4096 uploaded give blocks of 8192 and
                // then 7712, provided the server reports 12288 and then 20000.
                int blockSize = Math.min(chunkSize, size - alreadyUploaded);
                params.put("blockingChunkSize", Integer.toString(blockSize));
                chunk.setOffset(blockSize);
                // The listener is not passed to callService2; progress is reported below from the
                // server's own count instead.
                RestfulResult result = RestServiceCaller.getInstance().callService2(endpoint, params, null);
                url = result.getValue("mediaUrl");
                // The loop advances by the server's uploadedBytes, not by blockSize, and url keeps
                // the mediaUrl of the last successful response.
                alreadyUploaded = Integer.parseInt(result.getValue("uploadedBytes"));
                if (listener != null) {
                    // Computed in long so the product cannot overflow int: 12288 of 20000 bytes
                    // gives 1228800 / 20000 = 61 percent.
                    listener.onProgress(transferId, (int) (alreadyUploaded * 100L / size));
                }
            } catch (ProtocolException2 ex) {
                ex.printStackTrace();
                // Same fall-through as finishResumableUpload, but a retry continues the loop and
                // re-sends the block at the same alreadyUploaded instead of restarting the upload.
                switch (ex.getErrorId()) {
                    case ProtocolException.SEE_OTHER_HOST_MEDIA_SERVICE:
                        clearServerUrl();
                    case ProtocolException.HEADER_NOT_FOUND:
                    case ProtocolException.TOO_MANY_BYTES:
                        forgetResumable(transferId);
                    case ProtocolException.INTERNAL_IO_ERROR:
                        // attemptCount counts failures across all blocks, not per block, so a
                        // protocol error is retried only if nothing before it failed.
                        if (attemptCount <= 0) {
                            ++attemptCount;
                            continue;
                        }
                    default:
                        throw ex;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                url = null;
                // Up to five IO failures in total across all blocks are retried after a 300 ms
                // pause, each re-sending the block from the same position.
                if (attemptCount < 5) {
                    Log2.error("MediaControl", "Error on uploading media...retrying...attempt count: " + (attemptCount + 1), ex);

                    try {
                        Thread.sleep(300L);
                    } catch (InterruptedException ignored) {
                    }

                    ++attemptCount;
                } else {
                    Log2.error("MediaControl", "Error on uploading media...exceeded amount of retries", ex);
                    throw ex;
                }
            }
        }

        // Reached only once uploadedBytes covers the whole size.
        forgetResumable(transferId);
        if (url != null && dataProvider.isEnabled()) {
            this.uploadedUrls.put(sign + size, url);
        }

        return url;
    }

    /**
     * Returns a copy of method pointed at the media server URL. The URL comes from ClientSession
     * when one is stored. Otherwise checkRequest is called with the token id, and its server value
     * is stored and committed for later calls until clearServerUrl removes it.
     */
    private ApiEndpoint resolveMediaServer(String token, ClientSession cs, ApiEndpoint method) throws IOException {
        String mediaUrl = ClientSession.getString("media.server.url");
        if (mediaUrl == null) {
            Hashtable params = new Hashtable();
            params.put("token_id", token);
            RestfulResult result = RestServiceCaller.getInstance().callService4(checkRequest, params);
            if (result != null && result.isOk()) {
                mediaUrl = result.getValue("server");
            }

            // A failed check, a null result and an empty server value all end here as an
            // IOException carrying the result.
            if (mediaUrl == null || "".equals(mediaUrl)) {
                throw new IOException("Couldn't retrieve the Server URL! JSONResult: " + result);
            }

            ClientSession.putString("media.server.url", mediaUrl);
            ClientSession.commitEdits();
        }

        return (new ApiEndpointBuilder(method)).setUrl(mediaUrl).build();
    }

    /**
     * Writes null so the next resolveMediaServer call queries checkRequest again; the upload
     * methods call it after SEE_OTHER_HOST_MEDIA_SERVICE errors.
     */
    protected static void clearServerUrl() {
        Log2.debug("MediaControl", "Clearing the saved 'media server URL'.");
        ClientSession.putString("media.server.url", null);
        ClientSession.commitEdits();
    }

    /**
     * Drops the transfer's resume entry. A transfer without an id keeps none, and Hashtable takes
     * no null key.
     */
    private void forgetResumable(String transferId) {
        if (transferId != null) {
            this.resumableUploadIds.remove(transferId);
        }
    }
}
