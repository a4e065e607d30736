package com.ralnerex.sdk.model;

import com.ralnerex.util.Comparator;
import com.ralnerex.util.TreeSet;

/**
 * Interface that defines grouping methods to group Contact objects.
 */
public interface Grouper extends Comparator {
    /**
     * Called before trying to group any Contact objects in the ContactGroupNode. The parent node does not yet contain any nodes.
     *
     * @param parent ContactGroupNode this grouping was triggered on.
     */
    public void initGroups(ContactGroupNode parent);

    /**
     * Called upon adding of a new Contact object to this ContactGroupNode, or a new Grouper has been set and the contacts should be
     * grouped. This method should select a new-group -node or add the Contact object in an existing group.
     *
     * @param c      Contact object to add.
     * @param groups existing groups.
     * @param parent ContactGroupNode this grouping was triggered on.
     */
    public void groupContact(Contact c, TreeSet groups, ContactGroupNode parent);
}
