package com.ralnerex.android.db_browser;

import android.os.Parcelable;

/**
 * Helper used for applying database data profiles.
 */
public interface DatabaseProfileHelper extends Parcelable {
	/**
	 * Clear all data from the database.
	 */
	void clear();
	
	/**
	 * Apply the given database profile.
	 * @param profile the profile to apply
	 */
	void apply(final DatabaseProfile profile);
}
