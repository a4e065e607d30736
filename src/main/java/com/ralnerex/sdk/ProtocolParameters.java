/*
 * Holds the key names shared by the message, result and exception classes, so both the writer and
 * the reader of a table use the same text. Keys prefixed PARAM_E_ index parameter tables such as
 * the one Result wraps, EMF_ error keys are read from Message parameters, and RESTFUL_ error keys
 * are read through getString on RESTfulResult and EnhancedJSONObjectWrapper. Several names share
 * one value, so the constant chosen only records where a key is used.
 */
package com.ralnerex.sdk;

public class ProtocolParameters
{

	/**
	 * Protected rather than private, so subclasses can extend the set of constants, while no
	 * caller needs an instance since every member is static.
	 */
	protected ProtocolParameters()
	{
		//utility class
	}

	/**
	 * These four EMF_PARAM_ERROR_ keys are what ProtocolException.Builder.create(Message) reads
	 * from message parameters.
	 */
	public static final String EMF_PARAM_ERROR_TYPE = "errorType";

	public static final String EMF_PARAM_ERROR_ID = "errorId";

	public static final String EMF_PARAM_ERROR_CODE = "errorCode";

	public static final String EMF_PARAM_ERROR_MESSAGE = "errorMessage";

	/**
	 * Only the error id sits under this errorParameters: prefix for RESTful sources; type, code
	 * and message use the unprefixed RESTFUL_PARAM_ERROR_ keys below, and all four are read with
	 * getString.
	 */
	public static final String RESTFUL_ERROR_PARAM_ERROR_ID = "errorParameters:errorId";

	public static final String RESTFUL_ERROR_PARAM_NAME_NOT_VALID = "errorParameters:paramName";

	public static final String RESTFUL_ERROR_PARAM_REQUIRED_SIZE = "errorParameters:requiredSize";

	public static final String PARAM_CLIENTSESSION_ID = "clientsession_id";

	public static final String PARAM_E_PROTOCOL = "e_protocol";
	public static final String PARAM_E_USERAGENT = "e_useragent";
	public static final String PARAM_E_MSGSEQ = "e_msgseq";
	public static final String PARAM_E_CAPABILITIES = "e_capabilities";
	public static final String PARAM_E_CLIENTVERSION = "e_clientversion";
	public static final String PARAM_E_LANG = "e_lang";
	public static final String PARAM_E_TIME = "e_time";
	public static final String PARAM_E_SESSION = "e_session";
	/**
	 * Result requires this key in its table and treats the exact value "OK" as success.
	 */
	public static final String PARAM_E_RESULT = "e_result";
	public static final String PARAM_E_MNC = "e_mnc";
	public static final String PARAM_E_MCC = "e_mcc";
	public static final String PARAM_E_ORIGIN = "e_origin";
	public static final String PARAM_E_RESPONSE = "e_response";
	public static final String PARAM_E_CHALLENGE = "e_challenge";
	public static final String PARAM_E_CLIENT = "e_clientid";
	public static final String PARAM_E_ACTION = "e_action";
	public static final String PARAM_E_PHONEUID = "e_phoneuid";
	public static final String PARAM_E_PUSHENABLED = "e_pushenabled";
	public static final String PARAM_E_PUSHDESTINATION = "e_pushdestination";
	public static final String PARAM_E_UUID = "e_uuid";
	public static final String PARAM_E_HASH = "e_hash";
	public static final String PARAM_E_STREAMCOMPRESSION = "e_streamcompression";
	public static final String PARAM_E_KEEPALIVE_TIMEOUT = "e_keepalivetimeout";
	public static final String PARAM_E_COMPRESSION = "e_compression";
	public static final String PARAM_E_MECHANISMS = "e_mechanisms";
	public static final String PARAM_E_MECHANISM = "e_mechanism";
	/**
	 * These four keys feed Builder.create(Hashtable), the path Result takes when e_result is not
	 * "OK".
	 */
	public static final String PARAM_E_ERRORTYPE = "e_errortype";
	public static final String PARAM_E_ERRORID = "e_errorid";
	public static final String PARAM_E_ERRORMESSAGE = "e_errormessage";
	/**
	 * Differs from the plain "cid" that Message.getCorrelationId reads.
	 */
	public static final String PARAM_E_CID = "e_cid";
	public static final String PARAM_E_ERRORCODE = "e_errorcode";

	public static final String PARAM_E_PHONEMODEL = "e_phonemodel";
	public static final String PARAM_E_PHONEBRAND = "e_phonebrand";
	public static final String PARAM_E_PHONEOSNAME = "e_phoneosname";
	public static final String PARAM_E_PHONEOSVERSION = "e_phoneosversion";

	// EMF
	public static final String EMF_CID = "cid";

	// RESTful
	public static final String RESTFUL_PARAM_CID = "cid";

	// RalneRex/RESTful
	public static final String RESTFUL_PARAM_RESULT = "result";
	/**
	 * Same text as the EMF_PARAM_ERROR_ keys; used for the RESTful and wrapper sources.
	 */
	public static final String RESTFUL_PARAM_ERROR_TYPE = "errorType";
	public static final String RESTFUL_PARAM_ERROR_CODE = "errorCode";
	public static final String RESTFUL_PARAM_ERROR_MESSAGE = "errorMessage";

	// RESTful
	public static final String RESTFUL_PARAM_HASH = "hash";

	public static final String RESTFUL_PARAM_CLIENT_ID = "client_id";
	public static final String RESTFUL_PARAM_CLIENT_SECRET = "client_secret";
	public static final String RESTFUL_PARAM_ACCESS_TOKEN = "access_token";
	public static final String RESTFUL_PARAM_ACCESS_TOKEN_ID = "token_id";
	public static final String RESTFUL_PARAM_ACCESS_TOKEN_SECRET = "token_secret";
	public static final String RESTFUL_PARAM_ACCESS_TOKEN_EXPIRES = "expires_in";

	public static final String RESTFUL_PARAM_FBCONNECT_TOKEN = "facebookAccessToken";
	public static final String RESTFUL_PARAM_FBCONNECT_APPID = "apiAppId";
	public static final String RESTFUL_PARAM_FBCONNECT_APIKEY = "apiKey";
	public static final String RESTFUL_PARAM_FBCONNECT_PERMISSIONS = "permissions";

	public static final String RESTFUL_PARAM_USER_ID = "userId";

	public static final String RESTFUL_PARAM_VALIDATED_NUMBERS = "validatedNumbers";

	public static final String RESTFUL_PARAM_UUID = "uuid";

	public static final String RESTFUL_PARAM_SECRET = "secret";

	public static final String RESTFUL_PARAM_MEDIA_URL = "mediaUrl";
	public static final String RESTFUL_PARAM_MEDIA_TYPE = "mediaType";
	public static final String RESTFUL_PARAM_UPLOADED_BYTES = "uploadedBytes";

	public static final String RESTFUL_PARAM_E_SERVERHASH = "eserverhash";

	public static final String RESTFUL_PARAM_SERVER = "server";

	public static final String RESTFUL_PARAM_SIZE = "size";

	public static final String RESTFUL_PARAM_SHARE = "share";

	public static final Object RESTFUL_PARAM_RESUME = "resume";

	public static final String RESTFUL_PARAM_CACHE_SECONDS = "cacheSeconds";

	public static final String RESTFUL_PARAM_INVITATION_ERRORS = "invitationErrors";

	public static final String RESTFUL_PARAM_CONTEXT = "context";
	public static final String RESTFUL_PARAM_MESSAGE = "message";
	public static final String RESTFUL_PARAM_KEY = "key";
	public static final String RESTFUL_PARAM_SIGNATURE = "signature";

}
