/*
 * Trie whose nodes map each next character to a child through an Android SparseArray keyed by the
 * character code, so any character is accepted without a fixed-size table. Insertion creates one
 * node per character and flags the last one. Matching keeps the deepest completed symbol, ends at
 * the first mismatch after a hit, and otherwise restarts one character after where the walk began.
 */
package com.ralnerex.android.xms.emoticons;

import android.util.SparseArray;

 class TrieSparse extends Trie {
 
     private final TrieNode rootNode;
 
     public TrieSparse() {
         this.rootNode = new TrieNode();
     }
 
     public final void addMatch(final String match) {
         this.rootNode.addMatch(match);
     }
 
     public final int count(final boolean includeLeafs) {
         return this.rootNode.count(includeLeafs);
     }
 
     protected final TrieMatch match(final CharSequence text, final int start) {
         TrieNode currentNode = this.rootNode, hitNode = null;
         int s = -1, ln = 0;
 
         final int length = text.length();
         for (int i = start; i < length; i++) {
 
             final char c = text.charAt(i);
 
             if (currentNode == this.rootNode) {
                 s = i;
             }
 
             boolean nodeFound = false;
             if (currentNode.children != null) {
                 // The char widens to its int code as the key, the same key addMatch uses.
                 final TrieNode node = currentNode.children.get(c);
                 if (node != null) {
                     currentNode = node;
 
                     if (currentNode.hit) {
                         hitNode = currentNode;
                         // ln runs from the start of the walk to this character, so s = 1 and i =
                         // 3 give 3.
                         ln = i - s + 1;
                     }
 
                     nodeFound = true;
                 }
             }
 
             if (!nodeFound) {
                 // With ':)' and ':-)', the walk from 'a' in 'a:-)' fails at once and restarts at
                 // 1, giving (1, 3).
                 if (hitNode != null)
                     break;
                 else {
                     currentNode = this.rootNode;
                     i = s;
                 }
             }
 
         }
 
         TrieMatch m = null;
         if (hitNode != null) m = new TrieMatch(s, ln);
 
         return m;
     }
 
     private static class TrieNode {
 
         public boolean hit;
         public SparseArray<TrieNode> children;
 
         public TrieNode() {
             this.hit = false;
         }
 
         public final void addMatch(final String match) {
             addMatch(match, 0);
         }
 
         public final int count(final boolean includeLeafs) {
             int count = 0;
 
             // Iterates by index over the stored values; counts inner nodes, and leaves only when
             // includeLeafs is true.
             if (this.children != null) for (int i = 0; i < this.children.size(); i++) {
                 final TrieNode n = this.children.valueAt(i);
                 if (n != null) if (n.children == null) count += includeLeafs ? 1 : 0;
                 else count += n.count(includeLeafs) + 1;
             }
 
             return count;
         }
 
         private void addMatch(final String match, final int index) {
             // An empty symbol makes charAt(0) throw, and adding an existing symbol again only
             // sets the same flag again.
             final char mc = match.charAt(index);
 
             if (this.children == null) {
                 this.children = new SparseArray<TrieSparse.TrieNode>();
             }
 
             TrieNode matchNode = this.children.get(mc);
             if (matchNode == null) {
                 matchNode = new TrieNode();
 
                 this.children.put(mc, matchNode);
             }
 
             if (index == match.length() - 1) {
                 matchNode.hit = true;
             } else {
                 matchNode.addMatch(match, index + 1);
             }
         }
 
     }
 
 }
