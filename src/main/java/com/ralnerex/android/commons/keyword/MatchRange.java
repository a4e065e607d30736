package com.ralnerex.android.commons.keyword;

/**
 * Where a keyword was found: its start offset in the text and its length.
 */
public final class MatchRange {
	final int start;
	final int length;

	MatchRange(final int start, final int length) {
		this.start = start;
		this.length = length;
	}

	public final int getStart() {
		return start;
	}

	public final int getLength() {
		return length;
	}
}
