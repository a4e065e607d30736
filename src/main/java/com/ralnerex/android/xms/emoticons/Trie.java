/*
 * Base for three trie variants that find registered strings in text. getInstance picks one by a
 * constant, and the shared match(seq) calls the subclass's search from a single position again and
 * again to collect every non-overlapping match from left to right.
 */
package com.ralnerex.android.xms.emoticons;

import java.util.ArrayList;
import java.util.List;

 public abstract class Trie {

     public static final int FAST = 0, SLOW = 1, SPARSE = 2;
 
     protected abstract TrieMatch match(CharSequence seq, int pos);
 
     public abstract void addMatch(String match);
 
     public abstract int count(boolean includeLeafs);
 
     /**
      * Returns null for any type other than FAST, SLOW or SPARSE.
      */
     public static Trie getInstance(final int type) {
         Trie trie = null;
         switch (type) {
             case FAST:
                 trie = new TrieFast();
                 break;
             case SLOW:
                 trie = new TrieSlow();
                 break;
             case SPARSE:
                 trie = new TrieSparse();
                 break;
         }
         return trie;
     }
 
     /**
      * Each search resumes just after the previous match, so matches never overlap, and it ends
      * when the subclass returns null. For example, a match (1, 3) makes the next search start at
      * 4.
      */
     public final List<TrieMatch> match(final CharSequence seq) {
         final List<TrieMatch> trm = new ArrayList<TrieMatch>();
 
         int pos = 0;
         while (true) {
             final TrieMatch m = this.match(seq, pos);
             if (m != null) {
                 trm.add(m);
                 pos = m.position + m.length;
             } else
                 break;
         }
 
         return trm;
     }
 
     public static class TrieMatch {
 
         public TrieMatch(final int pos, final int length) {
             this.position = pos;
             this.length = length;
         }
 
         private int position;
         private int length;
 
         public final int getPosition() {
             return position;
         }
 
         public final int getLength() {
             return length;
         }
 
         public final String toString() {
             return "(" + this.position + ", " + this.length + ")";
         }
 
     }
 
 }
