/*
 * Email verification events holding an email, a verified flag and a ProtocolException2, all in
 * their own fields rather than as Event data.
 */
package com.ralnerex.sdk.events;

import com.ralnerex.sdk.ProtocolException2;

public final class EmailVerificationEvent extends Event<EmailVerificationEvent.Type> {

	public enum Type {
		EMAIL_REQUEST_VERIFICATION_CODE_SUCCESS, EMAIL_REQUEST_VERIFICATION_CODE_FAILED, EMAIL_VERIFICATION_SUCCESS, EMAIL_VERIFICATION_FAILED, GOT_SERVER_LAST_KNOWN_EMAIL;
	}

	private String email;
	private boolean verified = false;
	private ProtocolException2 contact;

	/**
	 * All three values are kept here rather than passed to Event.
	 */
	public EmailVerificationEvent(final Type type, final String email, final boolean verified, final ProtocolException2 contact) {
		super(type);
		this.email = email;
		this.verified = verified;
		this.contact = contact;
	}

	/**
	 * Used when only the email matters: verified is false and contact null.
	 */
	public EmailVerificationEvent(final Type type, final String email) {
		this(type, email, false, null);
	}

	public String getEmail() {
		return email;
	}
	
    public boolean isVerified() {
        return verified;
    }
    
    public ProtocolException2 getContact() {
    	return contact;
    }

}
