package com.ralnerex.sdk.model;

import com.ralnerex.util.Comparator;
import com.ralnerex.util.TreeSet;

import java.util.Enumeration;

/** Grouper that can add Contact objects to groups based on the name of the group of the Contact. */
public class GroupGrouper implements Grouper {
    /**
     * Stays null until setComparator() is called. It is handed to every child node this Grouper
     * creates, to order that child's contacts.
     */
    private Comparator comparator;

    /**
     * Define the comparator this Grouper will use to compare the groups by it will create for sorting purposes.
     *
     * @param comparator Comparator to compare property value by.
     */
    public void setComparator(Comparator comparator) {
        if (comparator == null) {
            throw new IllegalArgumentException();
        }
        this.comparator = comparator;
    }

    public void initGroups(ContactGroupNode parent) {
        // lets not do anything.
    }

    public void groupContact(Contact c, TreeSet groups, ContactGroupNode parent) {
        // The group key is the name of the contact's group.
        String g = c.getGroup().getName();
        ContactGroupNode n;
        String cg;
        // This is a linear scan with a case-insensitive match, so "Work" and "work" land in the
        // same child.
        for (Enumeration e = groups.elements(); e.hasMoreElements();) {
            n = (ContactGroupNode) e.nextElement();
            cg = (String) n.getGroupIdentity();
            if (cg.equalsIgnoreCase(g)) {
                n.add(c);
                return;
            }
        }
        // The identity is set to the group name, so that compare() and later scans can match this
        // node. addGroup() runs before add(), so the remaining groupers are applied before the
        // contact enters.
        n = new ContactGroupNode(g, this.comparator, parent);
        n.setGroupIdentity(g);
        parent.addGroup(n);
        n.add(c);
    }

    /**
     * Orders child nodes by group identity, ignoring case.
     */
    public int compare(Object obj1, Object obj2) {
        String o1 = (String) ((ContactGroupNode) obj1).getGroupIdentity();
        String o2 = (String) ((ContactGroupNode) obj2).getGroupIdentity();
        return o1.toLowerCase().compareTo(o2.toLowerCase());
    }
}
