/*
 * Contact whose id is read from whichever property its ContactIdType names, so the same property
 * storage can be keyed by different id fields. Equality adds the id type, display name and
 * phone-number list on top of the superclass's own equality. hashCode mixes in the same values, so
 * equal objects hash alike.
 */
package com.ralnerex.sdk.model;

public class ContactEntity extends ContactBase {

    private final ContactIdType contact;

    public ContactEntity(final ContactIdType contact) {
        this.contact = contact;
    }

    @Override
    public final String getContactId() {
        // Throws NullPointerException if the entity was built with a null contact type.
        return getString(contact.getContactProperty());
    }

    public final ContactIdType getContact() {
        return contact;
    }

    @Override
    public boolean equals(final Object obj) {
        if(this == obj)
            return true;
        if(obj == null || getClass() != obj.getClass())
            return false;

        if(!super.equals(obj))
            return false;

        final ContactEntity other = (ContactEntity) obj;

        if(!contact.equals(other.contact))
            return false;

        // A display name missing on both sides counts as a match, while one missing on only one
        // side does not. Phone numbers below follow the same rule.
        String displayName = getString(ContactProperty.DISPLAY_NAME);
        String otherDisplayName = ((ContactEntity) obj).getString(ContactProperty.DISPLAY_NAME);
        if(displayName == null) {
            if(otherDisplayName != null)
                return false;
        }
        else if(!displayName.equals(otherDisplayName))
            return false;

        Object phones = getProperty(ExtendedContactProperty.PHONE_NUMBERS);
        Object phones2 = ((ContactEntity) obj).getProperty(ExtendedContactProperty.PHONE_NUMBERS);
        if(phones == null) {
            if(phones2 != null)
                return false;
        }
        else if(!phones.equals(phones2))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        hash = hash * 31 + contact.hashCode();
        String displayName = getString(ContactProperty.DISPLAY_NAME);
        // Null values are skipped rather than hashed. equals treats two nulls as equal, so equal
        // objects still produce the same hash.
        if(displayName != null)
            hash = hash * 31 + displayName.hashCode();
        Object phones = getProperty(ExtendedContactProperty.PHONE_NUMBERS);
        if(phones != null)
            hash = hash * 31 + phones.hashCode();
        return hash;
    }
}
