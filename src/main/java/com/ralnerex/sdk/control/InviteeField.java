/*
 * Declares the extra per-invitee properties as constants, each pairing a name with a boolean or
 * integer value type through ExtendedContactProperty.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.model.ExtendedContactProperty;

public final class InviteeField extends ExtendedContactProperty {
    public static final InviteeField ALREADY_INVITED = new InviteeField("ALREADY_INVITED", BOOLEAN_TYPE);
    public static final InviteeField SELECTED = new InviteeField("SELECTED", BOOLEAN_TYPE);
    public static final InviteeField BADGE_TYPE = new InviteeField("BADGE_TYPE", INTEGER_TYPE);
    public static final InviteeField USER_DEFINED_PHONE_NUMBER = new InviteeField("USER_DEFINED_PHONE_NUMBER", BOOLEAN_TYPE);
    private static final InviteeField[] VALUES = new InviteeField[]{ALREADY_INVITED, SELECTED, BADGE_TYPE, USER_DEFINED_PHONE_NUMBER};
    
    /**
     * Protected, so new fields come from this class's constants or subclasses.
     */
    protected InviteeField(String clsName, Class<?> valueClass) {
        super(clsName, valueClass);
    }
}
