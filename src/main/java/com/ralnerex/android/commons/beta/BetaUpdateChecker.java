/*
 * Checks whether a newer release-candidate build has been published and, if so, has
 * UpdateCheckTask post a notification. checkForUpdate runs only when the installed version name
 * contains "rc" and the device is not an emulator. It then stamps the shared lastCheckTime and
 * starts the task, whose background step calls isNewerVersionAvailable. That method downloads the
 * manifest text, takes the version after a fixed marker, and compares both versions as four
 * numbers from parseVersion.
 */
package com.ralnerex.android.commons.beta;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.sync.Clock;
import com.ralnerex.util.ByteUtils;
import com.ralnerex.util.Digest;

import java.util.Locale;

public class BetaUpdateChecker {

	protected static final String TAG = BetaUpdateChecker.class.getSimpleName();
	
	/**
	 * Package-private fields are read by UpdateCheckTask when it builds the notification.
	 */
	final Context context;
	private final String manifestUrl;
	final int iconResId;
	final String description;
	final String downloadUrl;
	private final UrlDownloader downloader;
	private final String releaseCandidateTag = "rc";
	private boolean enabled;

	/**
	 * Shared by every instance and written both by checkForUpdate and by the task's main-thread
	 * callback; volatile so isCheckDue sees the latest write.
	 */
	static volatile long lastCheckTime;
	

	BetaUpdateChecker(final Context context, final String manifestUrl, final String downloadUrl, final int iconResId,
			final String description, final UrlDownloader downloader) {
		this.manifestUrl = manifestUrl;
		this.context = context;
		this.iconResId = iconResId;
		this.description = description;
		this.downloadUrl = downloadUrl;
		this.downloader = downloader;
		enabled = !AndroidUtils.isEmulator();
	}

	public BetaUpdateChecker(final Context context, final String manifestUrl, final String downloadUrl,
			final int iconResId, final int descriptionResId) {
		this(context, manifestUrl, downloadUrl, iconResId, context.getString(descriptionResId));
	}

	public BetaUpdateChecker(final Context context, final String manifestUrl, final String downloadUrl,
			final int iconResId, final String description) {
		this(context, manifestUrl, downloadUrl, iconResId, description, new UrlDownloader());
	}

	public static boolean isCheckDue() {
		// True once more than one day has passed since the last recorded check, so an unset
		// lastCheckTime of 0 makes the check due.
		return Clock.currentTime() - lastCheckTime > DateUtils.DAY_IN_MILLIS;
	}

	public final void checkForUpdate() {
		if (!isReleaseCandidate()) {
			return;
		}
		lastCheckTime = System.currentTimeMillis();
		final UpdateCheckTask task = new UpdateCheckTask(this);
		task.execute();
	}

	final boolean isNewerVersionAvailable() {
		try {
			final String manifest = Digest.extractAfter("Android Manifest versionName: ", ByteUtils.decodeString(downloader.download(context,
					manifestUrl)));

			final String currentVersion = AndroidUtils.getAppVersionName(context);

			final int[] current = parseVersion(currentVersion);
			final int[] latest = parseVersion(manifest);
			// Compares major, minor, patch, then rc number. For example, installed 1.2.0-rc3
			// against manifest 1.2.0-rc5 is decided at index 3 (5 > 3), so the result is true.
			// Equal versions fall through to false.
			for (int i = 0; i < 4; i++) {
				if (latest[i] > current[i]) {
					return true;
				} else if (latest[i] < current[i]) {
					return false;
				}
			}

		} catch (Exception e) {
			// Any download, parse or number error is logged and reported as no update.
			Log.e(TAG, "Problem checking latest version", e);
		}
		return false;
	}

	private static int[] parseVersion(final String version) {
		if (version == null) {
			throw new IllegalStateException("Null version");
		}
		final String lowercaseVersion = version.toLowerCase(Locale.US);
		if (!lowercaseVersion.contains("rc")) {
			throw new IllegalStateException("Version does not contain -rc suffix");
		}
		final int to = lowercaseVersion.indexOf("rc");
		final int from = to - 1;
		// The separator is the character before "rc" plus "rc". For "1.2.3-rc4" that is "-rc",
		// which splits the string into "1.2.3" and "4" and gives {1, 2, 3, 4}; a missing minor or
		// patch part becomes 0.
		final String separator = lowercaseVersion.substring(from, to + 2);
		final String[] split = lowercaseVersion.split(separator);

		final String[] numbersString = split[0].split("\\.");

		final String revisionString = split[1];

		return new int[] { Integer.valueOf(numbersString[0]),
				numbersString.length > 1 ? Integer.valueOf(numbersString[1]) : 0,
				numbersString.length > 2 ? Integer.valueOf(numbersString[2]) : 0, Integer.valueOf(revisionString) };
	}

	private boolean isReleaseCandidate() {
		boolean result = false;
		try {
			final String version = AndroidUtils.getAppVersionName(context);
			result = enabled && version != null && version.toLowerCase(Locale.US).contains(releaseCandidateTag);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
