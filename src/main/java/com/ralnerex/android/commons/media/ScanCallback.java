/*
 * Receives the scanned file's path and the content Uri that the scanner returned.
 */
package com.ralnerex.android.commons.media;

import android.net.Uri;

public interface ScanCallback {
	
	void onScanned(String path, Uri uri);

}
