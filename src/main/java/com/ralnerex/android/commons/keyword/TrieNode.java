/*
 * One node of a character trie: a path from the root spells a keyword, and isEnd marks the node
 * where a keyword ends.
 */
package com.ralnerex.android.commons.keyword;

import android.util.SparseArray;

final class TrieNode {
	/**
	 * Created on the first insert below this node; null marks a leaf.
	 */
	public SparseArray<TrieNode> children;
	public boolean isEnd = false;

	/**
	 * Adds a keyword to the Trie.
	 */
	public final void insert(final String keyword) {
		insertFrom(keyword, 0);
	}

	private void insertFrom(final String keyword, int pos) {
		TrieNode trieNode = this;
		while (true) {
			// An empty keyword has no first character, so charAt throws here.
			final char c = keyword.charAt(pos);
			if (trieNode.children == null) {
				trieNode.children = new SparseArray<TrieNode>();
			}
			TrieNode child = trieNode.children.get(c);
			if (child == null) {
				child = new TrieNode();
				trieNode.children.put(c, child);
			}
			trieNode = child;
			if (pos == keyword.length() - 1) {
				trieNode.isEnd = true;
				break;
			}
			pos++;
		}
	}
}
