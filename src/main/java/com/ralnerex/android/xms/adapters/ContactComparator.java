/*
 * Orders contacts for sorted sets: group chats come before other contacts, then display names
 * compare ignoring case with a null name first, and equal names fall back to the contact id so
 * that distinct contacts are not merged as duplicates in a TreeSet.
 */
package com.ralnerex.android.xms.adapters;

import java.util.Comparator;

import com.ralnerex.sdk.control.ContactControl;
import com.ralnerex.sdk.model.Contact;

final class ContactComparator implements Comparator
{
	private final ContactControl contacts;

	@Override
	public final int compare(final Object contactA, final Object contactB)
	{
		int result = -1;
		// Both arguments must be Contact objects, or these casts throw ClassCastException.
		final Contact cA = (Contact) contactA;
		final Contact cB = (Contact) contactB;

		if (cA.isGroupChat() && false == cB.isGroupChat())
			result = -1;
		else if (cB.isGroupChat() && false == cA.isGroupChat())
			result = 1;
		else
		{

			final String aName = this.contacts.resolveDisplayName(cA);
			final String bName = this.contacts.resolveDisplayName(cB);

			if (aName == null || bName == null)
				result = aName == bName ? 0 : aName == null ? -1 : 1;
			else
			{
				result = aName.toLowerCase().compareTo(bName.toLowerCase());

				if (result == 0)
					result = cA.getContactId().compareTo(cB.getContactId());
			}
		}

		return result;
	}

	ContactComparator(final ContactControl contacts)
	{
		this.contacts = contacts;
	}
}
