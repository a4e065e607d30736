/*
 * Extends a Comparator of ContactGroupNode with a process step, taking a Contact, a RedBlackSet
 * and a result node, plus refresh.
 */
package com.ralnerex.sdk.model;

import com.ralnerex.util.RedBlackSet;

import java.util.Comparator;

public interface ContactOrdering extends Comparator<ContactGroupNode> {
    
    public void process(Contact key, RedBlackSet events, ContactGroupNode result);
    
    public void refresh();
    
}
