/*
 * Serves only the current user's own profile picture: the two reserved ids choose small or large
 * size, the user id comes from the session value "userId", and the bytes come from the data
 * manager, with I/O failures reported to the listener and turned into null.
 */
package com.ralnerex.android.profilepicture;

import com.ralnerex.android.commons.ImageDownloader;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.util.ProgressListener;

import java.io.IOException;

public final class MyPictureFetcher implements ImageDownloader {
    
    @Override
    public final byte[] download(final String networkId, final String imageId,
            final ProgressListener listener) {
        if ("CIC.MY_PICTURE".equals(imageId) || "CIC.MY_PICTURE_LARGE".equals(imageId)) {
            // Any accepted id other than the small one maps to large, so "CIC.MY_PICTURE_LARGE"
            // gives "large".
            final String size = "CIC.MY_PICTURE".equals(imageId) ? "small" : "large";
            
            final String userId = getMyUserId();

            return getRalneRexPicture(userId, size, listener);
        }
        return null;
    }
    
    private byte[] getRalneRexPicture(final String userId, final String size, final ProgressListener listener) {
        try {
            final ProfilePictureManager manager = XmsControl.getInstance().getDataManager();
            final byte[] bytes = manager.getPictureBytes(userId, size);
            return bytes;
            
        } catch (final IOException e) {
            // notify listener (normally none) and ignore.
            if (listener != null) {
                // Null is returned after reporting, so callers see a missing picture instead of an
                // exception.
                listener.onError2(userId, e);
            }
        }
        return null;
    }
    
    private String getMyUserId() {
        final ClientSession clientSession = XmsControl.getInstance().getClient().getSession();
        final String value = ClientSession.getValue("userId");
        return value; 
    }

}
