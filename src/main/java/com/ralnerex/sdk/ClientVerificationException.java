package com.ralnerex.sdk;

/**
 * A {@link ClientCredentialsVerifier} will generate exceptions of this type
 * if the client is missing or has invalid credentials.
 *
 */
public final class ClientVerificationException extends SdkException {

	/** The serial version id. */
	private static final long serialVersionUID = 9157851054733871017L;

	/** This error code, indicates that the access token is missing. */
	public static final int LOGIN_NO_ACCESSTOKEN = 501;

	/** This error code, indicates that the credentials are missing. */
	public static final int LOGIN_NO_CREDENTIALS = 502;

	/** This error code, indicates that the user info is missing. */
	public static final int LOGIN_MISSING_USERINFO = 503;

	/** The error code. */
	private final int errorCode;

	/**
	 * Constructs a new ClientVerificationException.
	 * 
	 * @param initErrorCode
	 *		The error code of this exception. As defined in the
	 *		ClientVerificationException class.
	 */
	public ClientVerificationException(final int initErrorCode) {
		// The superclass gets no message or cause, so the error code is the only detail this
		// exception carries.
		this.errorCode = initErrorCode;
	}

	/**
	 * Gets the error code.
	 * 
	 * @return the error code as it was defined when constructed.
	 */
	public int getErrorCode() {
		// Returned exactly as given, which need not be one of the codes defined above.
		return errorCode;
	}
}
