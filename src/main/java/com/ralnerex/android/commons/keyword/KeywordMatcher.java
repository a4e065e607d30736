package com.ralnerex.android.commons.keyword;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds occurrences of any one of several keywords in a text string. A Trie is
 * used for fast matching. The worst case running time is O(|text| * lengthOfLongestKeyword).
 */
public final class KeywordMatcher {
	private final TrieNode root = new TrieNode();

	public final void addKeyword(final String keyword) {
		root.insert(keyword);
	}

	public final List<MatchRange> findAll(final CharSequence text) {
		List<MatchRange> matches = new ArrayList<MatchRange>();
		MatchRange match = findNext(text, 0);
		while (match != null) {
			matches.add(match);
			// Resumes after the end of each match, so reported matches never overlap.
			match = findNext(text, match.start + match.length);
		}
		return matches;
	}

	/**
	 * Returns the leftmost match. Among keywords starting there, the longest wins. For example,
	 * with "ab" and "abcd", the text "abcx" gives start 0, length 2.
	 */
	private MatchRange findNext(final CharSequence text, final int startPos) {
		TrieNode wordNode = root;
		int wordStartPos = -1;
		int wordEndPos = -1;
		TrieNode matchedWordNode = null;
		int matchedWordStartPos = -1;
		for (int pos = startPos, len = text.length(); pos < len; pos++) {
			char currentChar = text.charAt(pos);
			if (wordNode == root) {
				wordStartPos = pos;
			}
			if (wordNode.children != null) {
				final TrieNode nextWordNode = wordNode.children.get(currentChar);
				if (nextWordNode != null) { // continue search
					// Records the match but keeps walking in case a longer keyword also matches.
					if (nextWordNode.isEnd) {
						wordEndPos = pos;
						matchedWordNode = nextWordNode;
						matchedWordStartPos = wordStartPos;
					}
					wordNode = nextWordNode;
					continue;
				}
			}
			if (matchedWordNode != null) {
				return new MatchRange(matchedWordStartPos, wordEndPos - matchedWordStartPos + 1);
			} else {
				// restart from the root one character after the current word start
				wordNode = root;
				// The loop's pos++ then moves to the next start position.
				pos = wordStartPos;
			}
		}

		// Text ended mid-walk, so the longest match seen is returned, or null if there was none.
		return matchedWordNode != null ? new MatchRange(matchedWordStartPos, wordEndPos - matchedWordStartPos + 1)
				: null;
	}
}
