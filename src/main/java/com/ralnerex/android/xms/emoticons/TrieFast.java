/*
 * Trie whose nodes hold a fixed 96-slot array indexed by character minus 32, so only codes 32 to
 * 127 fit. Symbols are inserted one node per character. Matching walks from the root, keeps the
 * longest completed symbol it has seen, and restarts one character later when a path fails with no
 * hit.
 */
package com.ralnerex.android.xms.emoticons;

 class TrieFast extends Trie {
 
     private final TrieNode rootNode;
 
     public TrieFast() {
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
             // Characters outside 32 to 127 are skipped without ending a walk, so a match that
             // straddles them counts them in its length.
             if (c < 32 || c > 127) continue;
 
             // s marks where the current walk began, and it is set only while the walk is at the
             // root.
             if (currentNode == this.rootNode) {
                 s = i;
             }
 
             boolean nodeFound = false;
             if (currentNode.children != null) {
                 final TrieNode node = currentNode.children[c - 32];
                 if (node != null) {
                     currentNode = node;
 
                     // Keeping the deepest hit yields the longest symbol on this path; for
                     // example, ':' and ':-)' over ':-)' give length 3.
                     if (currentNode.hit) {
                         hitNode = currentNode;
                         ln = i - s + 1;
                     }
 
                     nodeFound = true;
                 }
             }
 
             if (!nodeFound) {
                 // After a hit, the first mismatch ends the search. Without a hit, the loop
                 // rewinds to s and, after the increment, retries from s + 1.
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
         public TrieNode[] children;
 
         public TrieNode() {
             this.hit = false;
         }
 
         public final void addMatch(final String match) {
             addMatch(match, 0);
         }
 
         /**
          * Counts nodes below this one: every inner node, and leaves only when includeLeafs is
          * true.
          */
         public final int count(final boolean includeLeafs) {
             int count = 0;
 
             if (this.children != null) for (final TrieNode n : this.children)
                 if (n != null) if (n.children == null) count += includeLeafs ? 1 : 0;
                 else count += n.count(includeLeafs) + 1;
 
             return count;
         }
 
         private void addMatch(final String match, final int index) {
             // An empty string makes charAt(0) throw StringIndexOutOfBoundsException.
             final char mc = match.charAt(index);
             if (mc < 32 || mc > 127) throw new IllegalArgumentException(
                     "The fast Trie implementation only accepts input with ASCII values >= 32 and <= 127");
 
             if (this.children == null) {
                 // 96 slots cover the codes 32 to 127.
                 this.children = new TrieNode[128 - 32];
             }
 
             TrieNode matchNode = this.children[mc - 32];
             if (matchNode == null) {
                 matchNode = new TrieNode();
                 this.children[mc - 32] = matchNode;
             }
 
             if (index == match.length() - 1) {
                 matchNode.hit = true;
             } else {
                 matchNode.addMatch(match, index + 1);
             }
         }
 
     }
 
 }
