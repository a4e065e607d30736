/*
 * Sorts contacts into group nodes by kind: pending ones become second-degree suggestions, enabled
 * ones become suggestions, and the rest are plain contacts. process reuses the node in the set
 * whose user data matches that kind, or creates one, and then adds the contact to it. compare
 * orders groups by ContactType declaration order, which puts CONTACT first.
 */
package com.ralnerex.sdk.model;

import com.ralnerex.util.RedBlackSet;

import java.util.Comparator;
import java.util.Enumeration;

public final class SuggestedGrouper implements ContactOrdering {

	private final Comparator comparator;

	public SuggestedGrouper(Comparator comparator) {
		if (comparator == null) {
			throw new IllegalArgumentException();
		}

		this.comparator = comparator;
	}

	@Override
	public final void refresh() {
	}

	@Override
	public final void process(Contact contact, RedBlackSet rb, ContactGroupNode rootNode) {
		// isPending is checked first, so a pending contact becomes a second-degree suggestion even
		// if it is also enabled.
		ContactType contactType = contact.isPending() ? ContactType.SECOND_DEGREE_SUGGESTION : (contact.isEnabled() ? ContactType.SUGGESTION : ContactType.CONTACT);

		// find correct container (either an existing found one, or a new one, of the correct category)
		ContactGroupNode node;
		ContactGroupNode containerNode = null;

		Enumeration children = rb.elements();

		while (children.hasMoreElements()) {
			node = (ContactGroupNode) children.nextElement();

			// Assumes every node in the set carries a ContactType as user data; any other value
			// makes the cast throw ClassCastException.
			if (((ContactType) node.getUserData()).equals(contactType)) {
				containerNode = node;
				break;
			}
		}

		if (containerNode == null) {
			containerNode = new ContactGroupNode(contactType.toString(), comparator, rootNode);
			containerNode.setUserData(contactType);
			rootNode.transferTo(containerNode);
		}

		containerNode.addContact(contact);
	}

	@Override
	public final int compare(ContactGroupNode of1, ContactGroupNode of2) {
		ContactGroupNode o1 = of1;
		ContactGroupNode o2 = of2;
		return ((ContactType) o1.getUserData()).compareTo((ContactType) o2.getUserData());
	}

	public enum ContactType {
		CONTACT,
		SUGGESTION,
		SECOND_DEGREE_SUGGESTION;
	}
}
