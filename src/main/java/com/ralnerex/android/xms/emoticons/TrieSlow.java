/*
 * Trie whose nodes keep their children in an array that grows by one slot per new character, found
 * by scanning each node's children in order, so any character is accepted. Matching follows the
 * same longest-hit rule as the other variants. It remembers the deepest completed symbol, stops at
 * the first mismatch after one, and otherwise restarts one character past where the walk began.
 */
package com.ralnerex.android.xms.emoticons;

 class TrieSlow extends Trie {
 
     private final TrieNode rootNode;
 
     public TrieSlow() {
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
             // A linear scan, so the cost per character grows with the number of distinct next
             // characters at this node.
             if (currentNode.children != null)
                 for (final TrieNode node : currentNode.children)
                     if (node.c == c) {
                         currentNode = node;
 
                         if (currentNode.hit) {
                             hitNode = currentNode;
                             ln = i - s + 1;
                         }
 
                         nodeFound = true;
                         break;
                     }
 
             // With ':)' and ':-)', the text ':-:)' fails at index 2 with no hit, rewinds, fails
             // again at '-', and then matches (2, 2).
             if (!nodeFound) {
                 if (hitNode != null) break;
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
         /**
          * The character this node stands for; it is unset on the root, which is never compared.
          */
         public char c;
 
         private TrieNode(final char c) {
             this();
 
             this.c = c;
         }
 
         public TrieNode() {
             this.hit = false;
         }
 
         public final void addMatch(final String match) {
             addMatch(match, 0);
         }
 
         public final int count(final boolean includeLeafs) {
             int count = 0;
 
             // No null check is needed, since children arrays are built only by appending new
             // nodes.
             if (this.children != null) for (final TrieNode n : this.children)
                 if (n.children == null) count += includeLeafs ? 1 : 0;
                 else count += n.count(includeLeafs) + 1;
 
             return count;
         }
 
         private void addMatch(final String match, final int index) {
             final char mc = match.charAt(index);
 
             TrieNode matchNode = null;
 
             if (this.children == null) {
                 // Starting with an empty array lets the append below treat the first child like
                 // any other.
                 this.children = new TrieNode[0];
             } else {
                 // With no break the scan runs to the end, but characters are unique among
                 // siblings, so at most one node matches.
                 for (final TrieNode node : this.children) {
                     if (node.c == mc) {
                         matchNode = node;
                     }
                 }
             }
 
             if (matchNode == null) {
                 matchNode = new TrieNode(mc);
 
                 // Copying into an array one slot longer keeps the order of earlier children and
                 // puts the new one last; each insert costs a full copy.
                 final TrieNode[] tc = new TrieNode[this.children.length + 1];
                 System.arraycopy(this.children, 0, tc, 0, this.children.length);
 
                 this.children = tc;
                 this.children[this.children.length - 1] = matchNode;
             }
 
             if (index == match.length() - 1) {
                 matchNode.hit = true;
             } else {
                 matchNode.addMatch(match, index + 1);
             }
         }
 
     }
 
 }
