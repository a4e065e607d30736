/*
 * Describes a protocol error as a numeric id, a code string, a type string and a message, plus one
 * source of further details: a parameter table or a root-cause object. The nested Builder reads
 * these fields from a Hashtable, an EnhancedJSONObjectWrapper, a RESTfulResult or a Message, turns
 * a missing or non-numeric id into 0, and composes "<type> Error: <code>" when no message is
 * present. getParameterValue later looks extra values up in whichever source was kept. The int
 * constants are id values to compare with getErrorId.
 */
package com.ralnerex.sdk;

import com.ralnerex.sdk.network.RESTfulResult;
import com.ralnerex.util.EnhancedJSONObjectWrapper;

import java.util.Hashtable;

public class ProtocolException extends SdkException
{

	public static final int INVALID_CREDENTIAL_KEY = 101;
	public static final int INVALID_CREDENTIAL_SECRET = 102;
	public static final int INVALID_CLIENT = 103;
	public static final int DUPLICATE_CREDENTIAL_KEY = 112;

	public static final int INVALID_CREDENTIAL_TYPE = 107;
	public static final int NO_AUTH_MECHANISM_FOUND = 106;
	public static final int INVALID_CLIENT_SECRET = 111;

	public static final int EXPIRED_TOKEN = 109;
	public static final int USER_UNKNOWN = 108;
	public static final int INVALID_TOKEN = 105;

	public static final int NOT_AUTHORIZED = 110;

	public static final int MISSING_PARAMETER = 300;
	public static final int PARAMETER_VALUE_NOT_VALID = 412;
	public static final int SESSION_ALREADY_CONNECTED = 305;
	public static final int SESSION_DEAD_NEEDS_REINITIALIZATION = 306;
	public static final int SEE_OTHER_HOST = 307;
	public static final int SEE_OTHER_HOST_MEDIA_SERVICE = 413;
	public static final int CONTACT_NOT_FOUND = 200;

	public static final int CONTACT_STATUS_UPDATE_RESTRICTED = 314;
	public static final int UNEXISTING_CLIENT_SESSION = 315;
	public static final int UNABLE_TO_SEND_VERIFICATION_CODE = 316;
	public static final int INVALID_PHONENUMBER = 317;
	public static final int PHONE_NUMBER_NOT_VERIFIED = 311;
	public static final int VERIFICATION_CODE_ALREADY_VERIFIED = 319;
	public static final int VERIFICATION_CODE_DOES_NOT_MATCH = 313;
	public static final int VERIFICATION_CODE_EXPIRED = 312;
	public static final int CONFIRM_NEW_ACCOUNT = 320;

	public static final int OPERATION_NOT_ALLOWED = 332;

	public static final int PHONE_NUMBERS_ARE_INVALID = 323;
	public static final int SMS_INVITATION_LIMIT_REACHED = 324;

	public static final int SMS_NOT_SUPPORTED_ON_COUNTRY = 325;

	public static final int FILE_NOT_FOUND = 403;
	public static final int FILE_TOO_BIG = 404;
	public static final int INVALID_MIME_TYPE = 405;
	public static final int TRANSCODING_IS_NOT_YET_FINISHED = 406;
	public static final int HEADER_NOT_FOUND = 407;
	public static final int INTERNAL_IO_ERROR = 408;
	public static final int INVALID_HEADER_SIZE = 409;
	public static final int TOO_MANY_BYTES = 410;
	/**
	 * Equals the errorId that Builder falls back to when the source id is missing or unparsable,
	 * so such errors read as UNKNOWN_EXCEPTION.
	 */
	public static final int UNKNOWN_EXCEPTION = 0;
	public static final int CONTACT_ALREADY_DISCOVERED = 511;

	public static final int UNRECOGNIZED_IO_EXCEPTION = 100;

	public static final int ERROR_MESSAGE_UNDELIVERABLE = 504;

	public static final int PROTOCOL_ACTION_NOT_UNDERSTOOD_BY_THE_CLIENT = 503;

	public static final int MEDIA_UPLOAD_INTERNAL_SERVER_ERROR = 401;
	public static final int TRANSCODING_IS_NOT_SUPPORTED_FOR_GIVEN_MIME_TYPES = 402;

	public static final int MAINTENANCE_MODE = 512;

	private static final long serialVersionUID = -752593635157321610L;

	/**
	 * errorId is 0 when the source id was missing or not a number; at most one of rootCause and
	 * parameters is non-null in every instance built through Builder.
	 */
	private final int errorId;
	private final String errorCode;
	private final String errorType;
	private final Object rootCause;
	private final Hashtable parameters;

	private ProtocolException(int errorId, String errorCode, String errorType, String errorMessage)
	{
		this(errorId, errorCode, errorType, errorMessage, /*rootCause*/null, /*parameters*/null);
	}

	/**
	 * Same default message as Builder's four-argument create: type "AUTH" with code "E1" yields
	 * "AUTH Error: E1".
	 */
	private ProtocolException(int errorId, String errorCode, String errorType, Object rootCause)
	{
		this(errorId, errorCode, errorType, errorType + " Error: " + errorCode, rootCause, /*parameters*/null);
	}

	private ProtocolException(int errorId, String errorCode, String errorType, Hashtable parameters)
	{
		this(errorId, errorCode, errorType, errorType + " Error: " + errorCode, /*rootCause*/null, parameters);
	}

	/**
	 * The other constructors and the Builder factories all end here; the message goes to the
	 * superclass, the rest into the fields.
	 */
	private ProtocolException(int errorId, String errorCode, String errorType, String errorMessage, Object rootCause,
			Hashtable parameters)
	{
		super(errorMessage);
		this.errorId = errorId;
		this.errorCode = errorCode;
		this.errorType = errorType;
		this.rootCause = rootCause;
		this.parameters = parameters;
	}

	public int getErrorId()
	{
		return errorId;
	}

	public String getErrorCode()
	{
		return errorCode;
	}

	public String getErrorType()
	{
		return errorType;
	}

	/**
	 * Parameters win whenever present; otherwise the key is looked up by the root cause's runtime
	 * type, RESTfulResult, EnhancedJSONObjectWrapper or Message (its parameters, not properties),
	 * and any other or null root cause yields null.
	 */
	public String getParameterValue(String key)
	{
		return (parameters != null) ? (String) parameters.get(key)
				: ((rootCause instanceof RESTfulResult) ? ((RESTfulResult) rootCause).getString(key)
						: (rootCause instanceof EnhancedJSONObjectWrapper) ? ((EnhancedJSONObjectWrapper) rootCause)
								.getString(key)
								: (rootCause instanceof Message) ? ((Message) rootCause).getParameter(key) : null);
	}

	@Override
	public String toString()
	{
		StringBuffer builder = new StringBuffer();
		builder.append("ProtocolException [errorId=").append(errorId).append(", errorCode=").append(errorCode)
				.append(", errorType=").append(errorType).append(", parameters=").append(parameters)
				.append(", rootCause=").append(rootCause).append("]");
		return builder.toString();
	}

	/**
	 * Static factories only; each source-specific create copies four fields out of its source and
	 * keeps the source itself for later getParameterValue lookups.
	 */
	public static final class Builder
	{
		private Builder()
		{
			// utils class
		}

		/**
		 * String.valueOf turns an absent key into the text "null", so a table lacking e_errortype
		 * and e_errorcode gives type and code "null", and the id string "null" fails parsing,
		 * leaving errorId 0; an e_errorid of "109" becomes 109. The message instead stays null
		 * when absent, which selects the default-message overload. The Hashtable argument resolves
		 * to the Hashtable overloads, being more specific than Object, so the table is kept as
		 * parameters.
		 */
		public static ProtocolException create(Hashtable parameters)
		{
			String errorType = String.valueOf(parameters.get(ProtocolParameters.PARAM_E_ERRORTYPE));
			String errorCode = String.valueOf(parameters.get(ProtocolParameters.PARAM_E_ERRORCODE));
			String errorIdStr = String.valueOf(parameters.get(ProtocolParameters.PARAM_E_ERRORID));
			int errorId = 0;
			try
			{
				errorId = Integer.parseInt(errorIdStr);
			}
			catch (Exception e)
			{
				//Ignore
			}
			Object errorMessageValue = parameters.get(ProtocolParameters.PARAM_E_ERRORMESSAGE);
			String errorMessage = (errorMessageValue == null) ? null : String.valueOf(errorMessageValue);
			return (errorMessage == null) ? create(errorId, errorCode, errorType, parameters) : create(errorId,
					errorCode, errorType, errorMessage, parameters);
		}

		/**
		 * Keys are read through the wrapper's getString; Integer.parseInt throws on a null or
		 * non-numeric id, which is caught and leaves errorId 0.
		 */
		public static ProtocolException create(EnhancedJSONObjectWrapper enhancedJSONObject)
		{
			String errorType = enhancedJSONObject.getString(ProtocolParameters.RESTFUL_PARAM_ERROR_TYPE);
			String errorCode = enhancedJSONObject.getString(ProtocolParameters.RESTFUL_PARAM_ERROR_CODE);
			String errorIdStr = enhancedJSONObject
					.getString(ProtocolParameters.RESTFUL_ERROR_PARAM_ERROR_ID);
			int errorId = 0;
			try
			{
				errorId = Integer.parseInt(errorIdStr);
			}
			catch (Exception e)
			{
				//Ignore
			}
			String errorMessage = enhancedJSONObject
					.getString(ProtocolParameters.RESTFUL_PARAM_ERROR_MESSAGE);
			return (errorMessage == null) ? create(errorId, errorCode, errorType, enhancedJSONObject) : create(
					errorId, errorCode, errorType, errorMessage, enhancedJSONObject);
		}

		/**
		 * Mirrors the wrapper variant with the same RESTful keys, reading them from the
		 * RESTfulResult.
		 */
		public static ProtocolException create(RESTfulResult restfulResult)
		{
			String errorType = restfulResult
					.getString(ProtocolParameters.RESTFUL_PARAM_ERROR_TYPE);
			String errorCode = restfulResult
					.getString(ProtocolParameters.RESTFUL_PARAM_ERROR_CODE);
			String errorIdStr = restfulResult
					.getString(ProtocolParameters.RESTFUL_ERROR_PARAM_ERROR_ID);
			int errorId = 0;
			try
			{
				errorId = Integer.parseInt(errorIdStr);
			}
			catch (Exception e)
			{
				//Ignore
			}
			String errorMessage = restfulResult
					.getString(ProtocolParameters.RESTFUL_PARAM_ERROR_MESSAGE);
			return (errorMessage == null) ? create(errorId, errorCode, errorType, restfulResult) : create(errorId,
					errorCode, errorType, errorMessage, restfulResult);
		}

		/**
		 * Error fields are looked up among the message's parameters, so properties such as account
		 * or time play no part.
		 */
		public static ProtocolException create(Message message)
		{
			String errorType = message.getParameter(ProtocolParameters.EMF_PARAM_ERROR_TYPE);
			String errorCode = message.getParameter(ProtocolParameters.EMF_PARAM_ERROR_CODE);
			String errorIdStr = message.getParameter(ProtocolParameters.EMF_PARAM_ERROR_ID);
			int errorId = 0;
			try
			{
				errorId = Integer.parseInt(errorIdStr);
			}
			catch (Exception e)
			{
				//Ignore
			}
			String errorMessage = message.getParameter(ProtocolParameters.EMF_PARAM_ERROR_MESSAGE);
			return (errorMessage == null) ? create(errorId, errorCode, errorType, message) : create(errorId,
					errorCode, errorType, errorMessage, message);
		}

		/**
		 * Builds the "<type> Error: <code>" message; with a null type and code it reads "null
		 * Error: null".
		 */
		static ProtocolException create(int errorId, String errorCode, String errorType, Object rootCause)
		{
			return create(errorId, errorCode, errorType, errorType + " Error: " + errorCode, rootCause);
		}

		public static ProtocolException create(int errorId, String errorCode, String errorType, String errorMessage,
				Object rootCause)
		{
			return new ProtocolException(errorId, errorCode, errorType, errorMessage, rootCause,
					/*parameters*/null);
		}

		/**
		 * Same default message as above, for a parameter table.
		 */
		static ProtocolException create(int errorId, String errorCode, String errorType, Hashtable parameters)
		{
			return create(errorId, errorCode, errorType, errorType + " Error: " + errorCode, parameters);
		}

		public static ProtocolException create(int errorId, String errorCode, String errorType, String errorMessage,
				Hashtable parameters)
		{
			return new ProtocolException(errorId, errorCode, errorType, errorMessage, /*rootCause*/null,
					parameters);
		}
	}
}
