package com.ralnerex.sdk.model;

import com.ralnerex.util.Comparator;
import com.ralnerex.util.TreeSet;

import java.util.Enumeration;

/** Grouper that can add Contact objects to groups based on a property of the Contact, which is defined by the constructor. */
public class PropertyGrouper implements Grouper {
    /**
     * The constructor does not check this for null.
     */
    private Contact.Property property;
    /**
     * Stays null until setComparator() is called. It is passed to each child node created here, to
     * order that child's contacts.
     */
    private Comparator comparator;

    /**
     * The Contact.Property to group by.
     *
     * @param property Contact property that will be used to group Contact objects by.
     */
    public PropertyGrouper(Contact.Property property) {
        this.property = property;
    }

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
        // The group key is the property's string form.
        String g = c.getPropertyAsString(this.property);
        ContactGroupNode n;
        String cg;
        // This is a linear, case-insensitive match against each child's identity. The first match
        // wins.
        for (Enumeration e = groups.elements(); e.hasMoreElements();) {
            n = (ContactGroupNode) e.nextElement();
            cg = (String) n.getGroupIdentity();
            if (cg.equalsIgnoreCase(g)) {
                n.add(c);
                return;
            }
        }
        // The property value serves as both the node name and its identity. addGroup() runs before
        // add(), so the remaining groupers are applied before the contact enters.
        n = new ContactGroupNode(g, this.comparator, parent);
        n.setGroupIdentity(g);
        parent.addGroup(n);
        n.add(c);
    }

    /**
     * Orders child nodes by identity, ignoring case.
     */
    public int compare(Object obj1, Object obj2) {
        String o1 = (String) ((ContactGroupNode) obj1).getGroupIdentity();
        String o2 = (String) ((ContactGroupNode) obj2).getGroupIdentity();
        return o1.toLowerCase().compareTo(o2.toLowerCase());
    }
}
