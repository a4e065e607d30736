/*
 * Sorts a non-empty set of contact invitees into succeeded and failed arrays and keeps an error
 * message for each failed one. Every constructor first runs the array-only one, which rejects null
 * or empty input and starts with all invitees succeeded. The exception constructor then fails
 * everyone with the exception's message. The other constructor fails just the invitees for which
 * findMatchingKey finds a phone number, taking each message from parseErrorMessage. A null second
 * argument leaves all invitees succeeded.
 */
package com.ralnerex.sdk.events;

import com.ralnerex.sdk.control.InvitationControl;
import com.ralnerex.sdk.control.InviteeField;
import com.ralnerex.sdk.TypedValue2;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public final class InvitationResult {
    /**
     * Holds an entry only for failed invitees, keyed by the invitee object.
     */
    private final Map<InvitationControl.ContactInvitee, String> failedInvitees;
    private InvitationControl.ContactInvitee[] failed;
    private InvitationControl.ContactInvitee[] succeeded;

    public InvitationResult( final InvitationControl.ContactInvitee[] array) {
        // The map is created before the argument checks, so it exists even on the paths that
        // rethrow nothing.
        this.failedInvitees = new HashMap<InvitationControl.ContactInvitee, String>();
        if (array == null) {
            throw new NullPointerException("Can't instantiate with null invitees");
        }
        if (array.length == 0) {
            throw new IllegalArgumentException("Can't instantiate with no invitees");
        }
        this.setSucceeded(array);
    }

    private void setSucceeded( final InvitationControl.ContactInvitee[] succeeded) {
        this.succeeded = succeeded;
        this.failed = new InvitationControl.ContactInvitee[0];
    }

    public InvitationResult( final InvitationControl.ContactInvitee[] array, final Exception ex) {
        this(array);
        if (ex != null) {
            // The exception message may be null, in which case every failed invitee maps to null.
            String message = ex.getMessage();
            this.succeeded = new InvitationControl.ContactInvitee[0];
            this.failed = array;
            for (final InvitationControl.ContactInvitee contactInvitee : array) {
                this.failedInvitees.put(contactInvitee, message);
            }
        }
        else {
            this.setSucceeded(array);
        }
    }

    public InvitationResult( final InvitationControl.ContactInvitee[] array, a.b.a.c jsonObject)
 {
        this(array);
        if (jsonObject != null) {
            // Both vectors are sized to the full array because each invitee lands in exactly one
            // of them.
            final Vector<InvitationControl.ContactInvitee> vector = new Vector<InvitationControl.ContactInvitee>(array.length);
            final Vector<InvitationControl.ContactInvitee> vector2 = new Vector<InvitationControl.ContactInvitee>(array.length);
            for (final InvitationControl.ContactInvitee invitationControl$ContactInvitee : array) {
                String matchingKey = findMatchingKey(invitationControl$ContactInvitee, jsonObject);
                if (matchingKey != null) {
                    vector.add(invitationControl$ContactInvitee);
                    this.failedInvitees.put(invitationControl$ContactInvitee,parseErrorMessage(jsonObject, matchingKey));
                }
                else {
                    vector2.add(invitationControl$ContactInvitee);
                }
            }
            this.failed = vector.toArray(new InvitationControl.ContactInvitee[vector.size()]);
            this.succeeded = vector2.toArray(new InvitationControl.ContactInvitee[vector2.size()]);
        }
        else {
            this.setSucceeded(array);
        }
    }

    private static String parseErrorMessage( final a.b.a.c jsonObject, final String s) {
        // The message stays "Unknown" when the lookup chain throws a.b.a.b.
        String errorMessage = "Unknown";
        try {
            errorMessage = jsonObject.e(s).g("errorMessage");
        }
        catch (a.b.a.b ex) {}
        return errorMessage;
    }

    public final InvitationControl.ContactInvitee[] getSucceededInvitees() {
        return this.succeeded;
    }

    public final InvitationControl.ContactInvitee[] getFailedInvitees() {
        return this.failed;
    }

    // Returns the first of the invitee's values that the result object reports an error for
    private static String findMatchingKey( final InvitationControl.ContactInvitee invitationControl$ContactInvitee, final a.b.a.c jsonObject)
 {
        // Only the PHONE_NUMBERS property is checked, in vector order. Entries that are not
        // TypedValue2 are skipped, and the first matching number becomes the key.
        final Vector vector = (Vector)invitationControl$ContactInvitee.getProperty(InviteeField.PHONE_NUMBERS);
        if (vector != null) {
            for (Object next : vector) {
                if (next instanceof TypedValue2) {
                    next = ((TypedValue2)next).getValue();
                    if (jsonObject.h((String)next)) {
                        return (String)next;
                    }
                }
            }
        }
        return null;
    }
}
