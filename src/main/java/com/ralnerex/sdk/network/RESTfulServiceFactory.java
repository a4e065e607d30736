/*
 * Sends HTTP requests to REST services and turns their JSON replies into result objects or
 * ProtocolExceptions. downloadData fetches raw bytes by GET and follows 301–303 redirects.
 * callService builds the URL and body from a MethodType and a parameter Hashtable, adds session
 * credentials, and retries on selected server error ids and HTTP statuses. Load balancing and
 * retries depend on ClientSession properties (hash, server, access_token, client_id), which
 * checkServer and authorize refresh and persist. MethodType holds each endpoint's fixed settings,
 * and MethodTypeBuilder fills in defaults for its constructor.
 */
package com.ralnerex.sdk.network;

import com.ralnerex.sdk.Action;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.ConfigInfo;
import com.ralnerex.sdk.ProtocolException;
import com.ralnerex.sdk.ServiceFactory;
import com.ralnerex.sdk.io.StreamDataDescriptor;
import com.ralnerex.util.Log;
import com.ralnerex.util.ProgressListener;
import com.ralnerex.util.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import org.json.me.JSONException;

/**
 * A factory that performs REST calls.
 * 
 */
public class RESTfulServiceFactory {
	private static final String TAG = "RESTfulServiceFactory";

	/**
	 * Cached shared instance, set on the first getRESTfulServiceFactory call and reused after
	 * that.
	 */
	private static RESTfulServiceFactory serviceFactory = null;
	
	public static final String DEFAULT_API_VERSION = "1";
	public static final String API_VERSION_1 = "1";
	public static final String API_VERSION_2 = "2";
	public static final String API_VERSION_3 = "3";
	public static final String API_VERSION_4 = "4";
	public static final String API_VERSION_5 = "5";
	public static final String API_VERSION_6 = "6";
	
	/**
	 * Parameter key naming the progress id for an uploaded body. It is required whenever
	 * callService gets a ProgressListener for a POST, and it is never sent to the server.
	 */
	public static final String PROPERTY_OUTGOING_PROGRESS_ID = "outgoing-progress-id";
	/**
	 * Parameter key whose value is the raw request body, a byte[] or a StreamDataDescriptor. It is
	 * left out of query strings, form bodies and multipart parts.
	 */
	public static final String PROPERTY_POST_BODY = "post-body";
	/**
	 * Session property whose value picks the authorize endpoint; authorize accepts only the
	 * client-generated and facebook values.
	 */
	public static final String PROPERTY_CREDENTIAL_TYPE = "Client.credential_type";
	public static final String CREDENTIAL_TYPE_CLIENTGENERATED = "clientgenerated";
	public static final String CREDENTIAL_TYPE_FACEBOOK = "facebook";
	public static final String CREDENTIAL_TYPE_USERGENERATED = "usergenerated";
	/**
	 * Multipart separator. It is appended to the Content-Type header and written between parts by
	 * prepareBoundaryMessage and prepareMultipartFormData.
	 */
	private static final String DEFAULT_UPLOAD_BOUNDARY = "--AaB03ebuddyxms";

	/**
	 * Returns the shared factory, asking ServiceFactory for it only while none is cached yet.
	 */
	public static final RESTfulServiceFactory getRESTfulServiceFactory() {
		if (serviceFactory == null) {
			serviceFactory = ServiceFactory.getServiceFactory().getRESTfulServiceFactory();
		}

		return serviceFactory;
	}


	/**
	 * Same as the three-argument form, with no progress reporting.
	 */
	public byte[] downloadData(String url, String accept) throws IOException, ProtocolException {
		return downloadData(url, accept, null);
	}


	/**
	 * Fetches url by GET and returns the body bytes, or throws. With a listener, reads are
	 * reported under the url as progress id, against the length from getLength. A 200 body is
	 * checked for a server error only when its Content-Type contains application/json; an
	 * errorCode property then becomes a ProtocolException. A 301, 302 or 303 recurses on the
	 * location header with the same accept value and listener, so the final target's bytes are
	 * returned.
	 */
	public byte[] downloadData(String url, String accept, ProgressListener progressListener) throws IOException, ProtocolException {
		byte[] byteResult = null;
		
		InputStream in = null;
		HttpConnection con = null;

		try {
			
			Log.d(TAG, "Downloading data from URL:" + url);
			
			con = ConnectionFactory.getConnectionFactory().createHttpConnection(url, 1);
			con.setRequestMethod("GET");

			// The correlation id is not sent with this request; it only tags the JSONRESTfulResult
			// built when a JSON body is checked.
			String cid = Action.generateCorrelationId();
			con.setRequestProperty("Pragma", "no-cache");
			con.setRequestProperty("Cache-Control", "no-cache, no-transform");
			// Accept is set only when given; the no-cache headers are always sent.
			if(accept != null){
				con.setRequestProperty("Accept", accept);
			}

			int responseCode = con.getResponseCode();
			String message = con.getResponseMessage();

			// Read before the body so the progress wrapper knows the expected total.
			int bytesToBeRead = con.getLength();
			
			switch (responseCode) {
				case 200:	
				
					in = con.getInputStream();
					if (progressListener != null) {
						in = new ProgressInputStream(url, in, progressListener, bytesToBeRead);
					}
										
					byteResult = Utilities.streamToBytes(in);
					
					String responseContentType =  con.getHeaderField("Content-Type");
					
					Log.d(TAG, "responseContentType: " + responseContentType);
					
					/** 
					 * We don't try to decode the response content when it isn't in JSON format
					 */	
					if (responseContentType != null && 
							responseContentType.indexOf("application/json") != -1) {
						
						String jsonResult = Utilities.fromUTF8(byteResult);
						Log.d(TAG, "JSON Result: "+ jsonResult);
						
						JSONRESTfulResult result = new JSONRESTfulResult(url, cid, jsonResult);
						
						if (result.hasProperty("errorCode")) {
							ProtocolException pe = ProtocolException.Builder.create(result);
							Log.e(TAG, "Error on restful call - "+ url + ": " +pe.getMessage(), pe);
							
							// Every error id reaches the default branch, so any errorCode in the
							// body is thrown.
							switch (pe.getErrorId()) {
								default: throw pe;
							}
						}
					}
					
					break;
				case 301:
				case 302:
				case 303:
					
					String newLocation = con.getHeaderField("location");
					con.close();
					
					// Only a redirect to a different URL is followed; the recursive result is
					// returned from inside the try, so the finally block still runs for this
					// attempt.
					if (!url.equals(newLocation)) {
						return downloadData(newLocation, accept, progressListener);
					}
					// A redirect to the same URL is treated as an error
				default:
					Log.d(TAG, "Error on downloadData(). " +				
							"responseCode: " + responseCode + ", " +
							"message: " + con.getResponseMessage() +
							", url: " + url);
					throw new HttpIOException( responseCode, message);
			}
		} 
		catch (JSONException e) {
			// A body that is not valid JSON reaches the caller as an IOException. HTTP errors and
			// ProtocolException reach it as they are.
			Log.e(TAG, "Error on downloadData("+ url +")", e);
			throw new IOException("Invalid JSON response! " + e);
		} finally {
		
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// Ignore
				}
			}
		
			if (con != null) {
				try {
					con.close();
				} catch (IOException e) {
					// Ignore
				}
			}
		}
		
		return byteResult;
	}
	
	/**
	 * Calls the service with no extra parameters. A fresh Hashtable is passed because the full
	 * overload writes cid, client_id and access_token into the table it gets.
	 */
	public RESTfulResult callService(MethodType service, ClientSession session) throws IOException, ProtocolException {
		return callService(service, session, new Hashtable());
	}

	
	public RESTfulResult callService(MethodType methodType, ClientSession session, Hashtable parameters) throws IOException, ProtocolException {
		return callService(methodType, session, parameters, null, -1);		
	}
	
	public RESTfulResult callService(MethodType methodType, ClientSession session, Hashtable parameters, ProgressListener progressListener) throws IOException, ProtocolException {
		return callService(methodType, session, parameters, progressListener, -1);
	}
	

	/*
	 * A retryCount of -1 means that the default number of retries for the error is used.
	 */
	protected RESTfulResult callService(MethodType methodType, ClientSession session, Hashtable parameters, ProgressListener progressListener, int retryCount) throws IOException, ProtocolException {
		// The parameters table is required because it is written to below and reused by every
		// retry.
		if (methodType == null || session == null || parameters == null) {
			throw new IllegalArgumentException("Method service, client session nor parameters must not be null");
		}
			
		/* Verify connection */ 
		if (methodType.isConnectionRequired() && session.getProperty("hash") == null) {
			// A connection-required service is refused while the session has no hash property.
			throw new IOException("No backend (socket) connection! Please connect first!");	
		}
		
		RESTfulResult result = null;
		
		String server = methodType.getServer();
		StringBuffer paramList = new StringBuffer();

		/* Prepare Load balancing thru URL */
		if (methodType.isLoadBalanceRequired()) {
			// The server hash comes from the session, and checkServer is called only when it is
			// missing. For example, a stored hash abc yields the pair eserverhash=.abc, which
			// always comes first in the query string.
			String serverHash = session.getProperty("server");
			if (serverHash == null) {

				/* Refresh the server hash */
				serverHash = checkServer(session);
			}

			paramList.append("eserverhash").append("=").append("." + serverHash);

		}

		OutputStream out = null;
		InputStream in = null;
		HttpConnection con = null;

		String jsonResult = null;
		// A new correlation id is made per attempt; each retry calls back into this method and
		// overwrites the cid in the shared parameters table.
		String cid = Action.generateCorrelationId();

		try {
			if (!server.startsWith("http")) {
				server = (methodType.isSecureHttp() ? "https://" : "http://") + server;
			}
			String url = server + methodType.getUrlPath();
		
			/* Add CID to HTTP Request */
			parameters.put("cid", cid);
			 
			/* Add mandatory attribute - Client ID */
			parameters.put("client_id", session.getProperty("client_id"));
			
			/* Add Authorization Access Token */
			String accessToken = session.getProperty("access_token");
			// cid and client_id have just been added to the caller's table. Hashtable rejects null
			// values, so a session without client_id fails here with NullPointerException.
			// access_token is added only when present.
			if (accessToken != null) {
				parameters.put("access_token", accessToken);				
			}

			// GET always puts the parameters in the query string. A POST puts them there only when
			// a post body is given and the service is not multipart; otherwise they go into the
			// form body or the multipart parts.
			boolean isMultipartFormRequest = "multipart/form-data".equals(methodType.getContentType());
				
			Object postBody = parameters.get(PROPERTY_POST_BODY);
			
			/* Add all params in the URL in case of GET or when a non-multipart post body is given */
			if ((methodType.getMethod() == "GET") || (postBody != null && !isMultipartFormRequest)) {
				// The & separates these pairs from an eserverhash pair already in paramList.
				if (paramList.length() > 0) {
					paramList.append('&');
				}
				appendParamsString(paramList, parameters);
			}
			
			if (paramList.length() > 0) {
				url = url + "?" + paramList.toString();
			}
			
			/** log URL without its query string */ 
			Log.d(TAG, "Calling service with URL:" + server + methodType.getUrlPath());
			
			con = ConnectionFactory.getConnectionFactory().createHttpConnection(url);
			con.setRequestMethod(methodType.getMethod());	
			
			// By now the table holds at least cid and client_id, so every POST writes a body.
			if (methodType.getMethod() == "POST" && parameters.size() > 0) {
				String contentType = methodType.getContentType();
				byte[] postData = null;
				StreamDataDescriptor postStream = null;
				
				/* Prepare multipart form data, the raw post body or x-www-urlencoded data */
				if (isMultipartFormRequest && postBody instanceof byte[]) {					
					// Multipart framing is used only when the post body is a byte[]. The
					// Content-Type gains the default boundary, and prepareMultipartFormData frames
					// the other parameters, the mediaType parameter and the bytes.
					contentType += "; boundary=" + DEFAULT_UPLOAD_BOUNDARY;
					postData = prepareMultipartFormData(DEFAULT_UPLOAD_BOUNDARY, parameters, (String) parameters.get("mediaType"), (byte[]) postBody);
				} else if (postBody != null) {
					// Other post bodies are sent as given: a StreamDataDescriptor is copied from
					// its stream, and any other value is cast to byte[], so other types throw
					// ClassCastException.
					if (postBody instanceof StreamDataDescriptor) {
						postStream = (StreamDataDescriptor) postBody;
					} else {
						postData = (byte[]) postBody;
					}					
				} else {
					// With no post body, the parameters become a URL-encoded UTF-8 body through
					// buildPostData.
					postData = buildPostData(parameters);					
				}
				
				if (postBody != null && con instanceof HttpConnection.Configurator) {
					((HttpConnection.Configurator) con).configure(1);	
				}
				con.setRequestProperty("Content-Type", contentType);
				
				// Deflate applies only to byte bodies, never to a stream body. It happens before
				// the progress total is taken, so progress counts the compressed bytes.
				if (postData != null && methodType.isDeflateEncoding()) {
					con.setRequestProperty("Content-Encoding", "deflate");
					postData = Utilities.deflate(postData);										
				}
				
				out = con.getOutputStream();
				
				if (progressListener != null) {
					int bytesToBeWritten;
					
					if (postStream != null) {
						bytesToBeWritten = postStream.getAmountToBeRead();
					} else {
						bytesToBeWritten = postData.length;
					}
					// The listener needs an id for the outgoing bytes, so a POST with a listener
					// but no PROPERTY_OUTGOING_PROGRESS_ID throws IllegalArgumentException, after
					// the output stream has been opened.
					String progressId = (String) parameters.get(PROPERTY_OUTGOING_PROGRESS_ID);
					if (progressId == null) {
						throw new IllegalArgumentException("Outgoing Progress ID must be provided if the ProgressListener is set.");
					}
					out = new ProgressOutputStream(progressId, out, progressListener, bytesToBeWritten);
				}
				
				if (postStream != null) {
					// Copies getAmountToBeRead bytes from the descriptor's stream, starting at
					// getOffset.
					Utilities.streamCopy(postStream.getInputStream(), out, postStream.getOffset(), postStream.getAmountToBeRead(), false);
				} else {
					out.write(postData);
				}

				out.flush();
			}
			
			int responseCode = con.getResponseCode();
			String message = con.getResponseMessage();

			// Only a 200 body is read. A 502 or 503 may retry, and every other status throws
			// HttpIOException carrying the code and message.
			switch (responseCode) {
				case 200:
					
					in = con.getInputStream();
					// The body is decoded as UTF-8 whatever charset the response declares.
					jsonResult = Utilities.fromUTF8(Utilities.streamToBytes(in));
					Log.d(TAG, "Result in " + methodType.responseFormat + ":" + jsonResult);
					
					// Only JSON results are handled. An XML MethodType passes its constructor but
					// throws IllegalArgumentException here, after the request has already been
					// made.
					if (MethodType.RESPONSE_FORMAT_JSON.equals(methodType.responseFormat)) {
						
						JSONRESTfulResult restResult = new JSONRESTfulResult(methodType, cid, jsonResult);
						result = restResult;
						
						/* Check for any errors */
						if (restResult.hasProperty("errorCode")) {
							// Server errors arrive in a 200 body with an errorCode property and
							// are handled by error id; when a retry runs, its result replaces this
							// one.
							ProtocolException pe = ProtocolException.Builder.create(restResult);
							Log.e(TAG, "Error on restful call - "+ methodType.name() + ": " + pe.getMessage(), pe);
							
							switch (pe.getErrorId()) {
								case 100: {
									 
									// Error 100 is retried twice by default: -1 becomes 2, and the
									// nested calls carry 1 and then 0, so the third failure is
									// thrown. A count given by the caller is used as is.
									if (retryCount == -1) {
										retryCount = 2;
									}
									if (retryCount > 0) {
										--retryCount;
										result = callService(methodType, session, parameters, progressListener, retryCount);
										break;
									}
									
									// Can't auto-retry, hence we will throw the exception back to the caller.
									throw pe;
								}
								
								// Errors 105 and 109 are handled alike: unless retries are used
								// up, authorize stores a new access token and the call is repeated
								// once.
								case 105: {
									if (retryCount == 0) {
										throw pe;
									}
									authorize(session);
									// The retry drops progressListener and gets no retry of its
									// own, so a second 105 or 109 is thrown.
									result = callService(methodType, session, parameters, null, 0);
									break;
								}
								
								case 109: {
									if (retryCount == 0) {
										throw pe;
									}
									authorize(session);
									result = callService(methodType, session, parameters, null, 0);
									break;
								}
								
								// A 307 is retried once by default, only for load-balanced
								// services. checkServer first stores a fresh server hash in the
								// session, so the retry builds a new eserverhash pair.
								case 307: {
									
									/*
									 * The user's session has moved to another host: refresh the
									 * server hash and retry the call.
									 */ 
									
									if (retryCount == -1) {
										retryCount = 1;
									}
									if (methodType.isLoadBalanceRequired() && retryCount > 0) {
										Log.d(TAG, "User's session has moved to another host...trying to switch servers...");
										
										checkServer(session);
										--retryCount;
										result = callService(methodType, session, parameters, progressListener, retryCount);
										break;
									}
									throw new IOException("Unhandled 'see-other-host'!");
								}
																
								default: throw pe;
							}
							// Leaves the 200 case after a handled error, since the breaks above
							// only leave the inner switch.
							break;
						}
					} else {
						throw new IllegalArgumentException(
								"non-JSON formats are not yet supported. Review the given MethodType: "
										+ methodType.name());
					}
					
					break;
					
				// A 502 is retried once by default, only for load-balanced services, after a
				// two-second pause and with the same server hash; otherwise it throws IOException.
				case 502: {
					Log.d(TAG, "HTTP_BAD_GATEWAY on:" + methodType.name());
					if (retryCount == -1) {
						retryCount = 1;
					}
					if (methodType.isLoadBalanceRequired() && retryCount > 0) {
						Log.d(TAG, "Retrying call!");
						try {
							Thread.sleep(2000);
						} catch (InterruptedException ignore) {
							// ignore
						}
						// The count is shared across error kinds: a call that used its one 502
						// retry passes 0, so a following 503, 307, 105 or 109 is not retried
						// either.
						--retryCount;
						result = callService(methodType, session, parameters,
								progressListener, retryCount);
						break;
					}
					throw new IOException("HTTP_BAD_GATEWAY");
				}
				// A 503 is retried once by default for load-balanced services, but only after
				// checkServer refreshes the server hash.
				case 503: {
					Log.d(TAG, "HTTP_UNAVAILABLE on: " + methodType.name());
					if (retryCount == -1) {
						retryCount = 1;
					}
					if (methodType.isLoadBalanceRequired() && retryCount > 0) {
						Log.d(TAG, "Performing a new Load Balance call and retry!");
						
						/* Refresh the server hash */
						checkServer(session);
						--retryCount;
						result = callService(methodType, session, parameters,
								progressListener, retryCount);
						break;
					}
					throw new IOException("HTTP_UNAVAILABLE");
				}
				
				default:
					Log.d(TAG, "Error on callService. " +				
							"responseCode: " + responseCode + ", " +
							"message: " + con.getResponseMessage() +
							", url: " + server + methodType.getUrlPath());
					throw new HttpIOException( responseCode, message);
			}
		} catch (JSONException je) {
			// Malformed JSON becomes an IOException that carries the raw body text.
			Log.e(TAG, "Error on callService("+ methodType +")...JSON Response: " + jsonResult, je);
			throw new IOException("Invalid JSON response! (" + jsonResult + ")" + je);
		} finally {
		
			// Closing happens here even when a nested retry supplied the result, so each attempt's
			// connection stays open while its retries run; close errors are ignored.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// Ignore
				}
			}
		
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// Ignore
				}
			}
		
			if (con != null) {
				try {
					con.close();
				} catch (IOException e) {
					// Ignore
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Builds the whole multipart body in memory: the part headers from prepareBoundaryMessage, the
	 * file bytes unchanged, then the closing boundary. The header and trailer are encoded with the
	 * platform default charset through getBytes().
	 */
	private byte[] prepareMultipartFormData(String bnd, Hashtable paramList, String mediaType, byte[] mediaFile) throws IOException {
		
		byte[] resultBytes = null;
		
		ByteArrayOutputStream baos = null;
		
		try {
			baos = new ByteArrayOutputStream();
			
			String header = prepareBoundaryMessage(bnd, paramList, mediaType);			
			// For boundary B the trailer is CRLF --B-- CRLF, which closes the file part opened
			// last in the header.
			String trailer = "\r\n--" +bnd + "--\r\n";
							
			baos.write(header.getBytes());
			baos.write(mediaFile);
			baos.write(trailer.getBytes());
			
			resultBytes = baos.toByteArray();
		} finally {
			
			if (baos != null) {
				baos.close();
			}
		}
		
		return resultBytes;
	}

	/**
	 * Writes the opening boundary, then one form-data part per plain parameter, each followed by a
	 * boundary line. It ends with the header of the file part, so the file bytes can follow
	 * directly. Parts appear in Hashtable enumeration order.
	 */
	private String prepareBoundaryMessage(String bnd, Hashtable paramList, String mediaType) {
	    StringBuffer res = new StringBuffer("--").append(bnd).append("\r\n");

	    Enumeration keys = paramList.keys();
	    Object val;
	    while (keys.hasMoreElements()) {
	    	String key = (String) keys.nextElement();
	    	val = paramList.get(key);
	    	// Don't add the outgoing-progress-id || image-bytes || post-body to upload parameters
	    	if (PROPERTY_OUTGOING_PROGRESS_ID.equals(key) || val instanceof byte[] || PROPERTY_POST_BODY.equals(key)) {
	    		continue;
	    	}
	    	// For example, key cid with value 7 adds its Content-Disposition line, a blank line,
	    	// 7, and then CRLF--B CRLF, ready for the next part.
	    	res.append("Content-Disposition: form-data; name=\"").append(key)
				.append("\"\r\n")
				.append("\r\n")
				.append(val)
				.append("\r\n--").append(bnd).append("\r\n");
	    }

	    // The file part always uses the field name multipartFile and the filename fileName; a null
	    // mediaType is appended as the text null.
	    res.append("Content-Disposition: form-data; name=\"")
			.append("multipartFile").append("\"; filename=\"").append("fileName").append("\"\r\n")
			.append("Content-Type: ").append(mediaType).append("\r\n\r\n");
	
	    return res.toString();
	}

	
	/**
	 * Appends key=value pairs for the plain parameters to res and returns res. Keys are written as
	 * they are; values go through String.valueOf and Utilities.urlEncode. For example, a=1 and b=2
	 * give a=1&b=2, in Hashtable order.
	 */
	private StringBuffer appendParamsString(StringBuffer res, Hashtable paramList) {
		Enumeration keys = paramList.keys();
		Object val;
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			val = paramList.get(key);
	    	// Don't add the outgoing-progress-id || image-bytes || post-body to paramList
			if (PROPERTY_OUTGOING_PROGRESS_ID.equals(key) || val instanceof byte[] || PROPERTY_POST_BODY.equals(key)) {
				continue;
			}
			res.append(key)
				.append("=")
				.append(Utilities.urlEncode(String.valueOf(val)).toString());
			if (keys.hasMoreElements()) {
				res.append('&');
			}
		}

		return res;
	}

	/**
	 * Turns the parameters into the UTF-8 bytes of a URL-encoded form body; only the key names are
	 * logged.
	 */
	private byte[] buildPostData(Hashtable paramList) {
		String paramsStr = appendParamsString(new StringBuffer(), paramList).toString();
		Log.d(TAG, "Sending parameters:" + paramList.keySet());
		return Utilities.toUTF8(paramsStr);
	}

	/**
	 * Enum-like descriptor of one REST endpoint: HTTP method, server, path, content type, response
	 * format and the flags that callService reads. Each instance gets an ordinal in creation
	 * order.
	 */
	public static class MethodType implements com.ralnerex.util.Enum {

		public static final String RESPONSE_FORMAT_JSON = "json";
		public static final String RESPONSE_FORMAT_XML = "xml";
		
		public static final String CONTENT_TYPE_X_WWW_FORM_URLENCODED = "application/x-www-form-urlencoded; charset=UTF-8";
		public static final String CONTENT_TYPE_DEFAULT = CONTENT_TYPE_X_WWW_FORM_URLENCODED;
		public static final String CONTENT_TYPE_MULTIPART_FORM = "multipart/form-data";
		public static final String CONTENT_TYPE_TEXT_PLAIN = "text/plain";
		public static final String CONTENT_TYPE_OCTET_STREAM = "application/octet-stream";
			
		/**
		 * Declared before the constants so it is set to 0 before they are built. Each construction
		 * takes the next number, including builder calls made elsewhere.
		 */
		private static int nextOrdinal = 0;

		private final String urlPath;

		private final String method;

		private final boolean loadBalanceRequired;

		private final boolean connectionRequired;

		private final boolean secureHttp;

		private final boolean deflateEncoding;
		
		private final String name;

		private final int ordinal = nextOrdinal++;
		
		private final String responseFormat;

		/**
		 * Already resolved from ConfigInfo when the argument was a ralnerex.restfulservices key.
		 * It may lack a scheme, which callService then adds.
		 */
		private final String server;

		private final String contentType;

		// -------------------------------------------------- Const --------------------------------------------------
		
		
		/** Get Server URL */
		public static final MethodType CHECK_JSON = MethodTypeBuilder.create("check.json", RESPONSE_FORMAT_JSON, "ralnerex.restfulservices.url", "GET", false, false, true);

		/** Registration */
		public static final MethodType REGISTER_CLIENT_GENERATED_JSON = MethodTypeBuilder.create("register/client-generated.json", RESPONSE_FORMAT_JSON, "ralnerex.restfulservices.id.url", "POST", false, false, true);
		/**
		 * These and CHECK_JSON are neither load-balanced nor connection-required, so calling them
		 * never needs a session hash or triggers checkServer; checkServer and authorize rely on
		 * this. All use HTTPS, API version 1, the URL-encoded content type and no deflate.
		 */
		public static final MethodType AUTHORIZE_CLIENT_GENERATED_JSON = MethodTypeBuilder.create("authorize/client-generated.json", RESPONSE_FORMAT_JSON, "ralnerex.restfulservices.id.url", "POST", false, false, true);

		public static final MethodType REGISTER_FACEBOOK_JSON = MethodTypeBuilder.create("register/facebook.json", RESPONSE_FORMAT_JSON, "ralnerex.restfulservices.id.url", "POST", false, false, true);
		public static final MethodType AUTHORIZE_FACEBOOK_JSON = MethodTypeBuilder.create("authorize/facebook.json", RESPONSE_FORMAT_JSON, "ralnerex.restfulservices.id.url", "POST", false, false, true);

		
		/** Private array */
		private static final MethodType[] PRIVATE_VALUES = {
										CHECK_JSON, 
										REGISTER_CLIENT_GENERATED_JSON,
										AUTHORIZE_CLIENT_GENERATED_JSON,
										REGISTER_FACEBOOK_JSON,
										AUTHORIZE_FACEBOOK_JSON										
		};


		/**
		 * 
		 * MethodType constructor logic.
		 * 
		 * @param name				The name of the method type to create
		 * @param responseFormat	Response format of the service. Currently accepted values: json or xml.
		 * @param server			The name of the server where to call this method. In case the server contains
		 * 							'ralnerex.restfulservices', then it will treat this as the overriding to search for the property in ConfigInfo.
		 * @param method			The method type to be used (POST/GET).
		 * @param loadBalanceRequired	Set to 'true' if the load balancer functionality should be used.
		 * @param connectionRequired	Set to 'true' if this service requires a connection to the backend.
		 * @param deflateEncoding		Set to 'true' if the passed in 'params' should be deflated before being sent.
		 */
		protected MethodType(String name, String responseFormat, String server, String method, String contentType, String apiVersion, boolean loadBalanceRequired, boolean connectionRequired, boolean secureHttp, boolean deflateEncoding) {
			// Only POST and GET are accepted as methods, and only json or xml as the response
			// format.
			if (!"POST".equals(method) && !"GET".equals(method)) {
				throw new IllegalArgumentException("Invalid http method type");
			}
			
			if(!RESPONSE_FORMAT_JSON.equals(responseFormat) &&
				!RESPONSE_FORMAT_XML.equals(responseFormat) ){
				throw new IllegalArgumentException("Invalid Response format type");
			}
			
			this.method = method;	
			this.name = name;		
			this.secureHttp = secureHttp;
			this.deflateEncoding = deflateEncoding;
			this.responseFormat = responseFormat;
			
			/* Are we overriding server URL to search for in ConfigInfo instead?*/
			if (server.indexOf("ralnerex.restfulservices") != -1){
				// A server argument containing "ralnerex.restfulservices" is a ConfigInfo key and is
				// replaced by its value once, at construction.
				this.server = ConfigInfo.getProperty(server);
			}else {
				this.server = server;
			}
			
			this.connectionRequired = connectionRequired;
			// The path is chosen from the raw server argument. The
			// ralnerex.restfulservices.uds.url key gives /name; anything else gives
			// /api/version/name. For example, check.json with version 1 gives /api/1/check.json.
			if("ralnerex.restfulservices.uds.url".equals(server)){
				this.urlPath = "/" + name;
			}else{
				this.urlPath = "/api/" + apiVersion + "/" + name;
			}
			this.loadBalanceRequired = loadBalanceRequired;
			this.contentType = contentType; 
		}
		
		public String getResponseFormat(){
			return this.responseFormat;
		}

		public boolean isSecureHttp() {
			return secureHttp;
		}
		
		public boolean isDeflateEncoding() {
			return deflateEncoding;
		}

		/**
		 * Get enumeration
		 */
		public static Enumeration elements() {
			// Enumerates only the five constants in PRIVATE_VALUES; instances built through
			// MethodTypeBuilder are not included.
			return Utilities.elements(PRIVATE_VALUES);
		}

		public String getContentType() {
			return contentType;
		}

		public String getMethod() {
			return method;
		}

		public boolean isConnectionRequired() {
			return connectionRequired;
		}

		public boolean isLoadBalanceRequired() {
			return loadBalanceRequired;
		}

		public String getServer() {
			return server;
		}

		protected String getUrlPath() {
			return urlPath;
		}
							
		/* (non-Javadoc)
		 * @see com.ralnerex.util.Enum#name()
		 */
		public String name() {
			return name;
		}
		
		/* (non-Javadoc)
		 * @see com.ralnerex.util.Enum#ordinal()
		 */
		public int ordinal() {
			return ordinal;
		}		

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		public String toString() {
			return name;
		}
		
	}
	
	/**
	 * Static overloads that fill in defaults for MethodType's constructor. Where not passed,
	 * services default to load balancing, connection required, HTTPS, API version 1, the
	 * URL-encoded content type and no deflate.
	 */
	public static final class MethodTypeBuilder {
		
		/**
		 * For example, create("x.json", server) gives a JSON GET on /api/1/x.json with all three
		 * flags true.
		 */
		public static MethodType create(String name, String server) {
			return create(name, MethodType.RESPONSE_FORMAT_JSON, server, "GET");		
		}

		public static MethodType create(String name, String responseFormat, String server, String method) {
			return create(name, responseFormat, server, method, true, true, true);		
		}
		
		/**
		 * One of two overloads that set deflate; here every other flag is true.
		 */
		public static MethodType create(String name, String responseFormat, String server, String method, boolean deflateEncoding) {
			return new MethodType(name, responseFormat, server, method, MethodType.CONTENT_TYPE_DEFAULT, API_VERSION_1, true, true, true, deflateEncoding);		
		}

		public static MethodType create(String name, String responseFormat, String server, String method, String contentType) {
			return create(name, responseFormat, server, method, contentType, true, true);		
		}
		
		public static MethodType create(String name, String responseFormat, String server, String method, boolean loadBalanceRequired, boolean connectionRequired, boolean secureHttp) {
			return create(name, responseFormat, server, method, MethodType.CONTENT_TYPE_DEFAULT, loadBalanceRequired, connectionRequired, secureHttp);		
		}
		
		public static MethodType create(String name, String responseFormat, String server, String method, boolean loadBalanceRequired, boolean connectionRequired) {
			return create(name, responseFormat, server, method, MethodType.CONTENT_TYPE_DEFAULT, loadBalanceRequired, connectionRequired, true);		
		}

		public static MethodType create(String name, String responseFormat, String server, String method, String contentType, boolean loadBalanceRequired, boolean connectionRequired) {
			return create(name, responseFormat, server, method, contentType, loadBalanceRequired, connectionRequired, true);		
		}
		
		public static MethodType create(String name, String responseFormat, String server, String method, String contentType, boolean loadBalanceRequired, boolean connectionRequired, boolean secureHttp) {
			return create(name, responseFormat, server, method, contentType, API_VERSION_1, loadBalanceRequired, connectionRequired, secureHttp);
		}
		
		public static MethodType create(String name, String responseFormat, String server, String method, String contentType, String apiVersion, boolean loadBalanceRequired, boolean connectionRequired, boolean secureHttp) {
			return new MethodType(name, responseFormat, server, method, contentType, apiVersion, loadBalanceRequired, connectionRequired, secureHttp, false);		
		}
		
		/**
		 * The last flag is passed in the deflateEncoding position, so true makes callService
		 * deflate byte bodies and send Content-Encoding deflate.
		 */
		public static MethodType create(String name, String responseFormat, String server, String method, String contentType, String apiVersion, boolean loadBalanceRequired, boolean connectionRequired, boolean secureHttp, boolean gzipEncoding) {
			return new MethodType(name, responseFormat, server, method, contentType, apiVersion, loadBalanceRequired, connectionRequired, secureHttp, gzipEncoding);		
		}
	}

	/**
	 * Retrieves the server hash and stores it in the session.
	 * 
	 * @param session the client session
	 * 
	 * @return the server hash
	 */
	String checkServer(ClientSession session) throws ProtocolException, IOException {

		/** Authorize first if there is no access token yet */
		if (session.getProperty("access_token") == null) {
			// A missing access token is fetched first, so the CHECK_JSON call carries one.
			authorize(session);
		}
		
		// Goes through the shared factory rather than this instance. CHECK_JSON is not
		// load-balanced, so this call never comes back into checkServer.
		RESTfulResult result = RESTfulServiceFactory.getRESTfulServiceFactory().callService(MethodType.CHECK_JSON, session);
		
		String server = null;
		
		/** We handle the errors already in REST API call */
		if (result != null && result.isOk()) {
			server = result.getString("server");
		}
		
		// A missing or empty server value fails. Otherwise the value replaces the session's server
		// hash and is persisted, so later load-balanced calls use it.
		if (server == null || "".equals(server)) {
			throw new IOException("Couldn't retrieve the Server URL! JSONResult: " + result);	
		}
		session.setProperty("server", server);
		session.persist();
		return server;
	}
	
	/**
	 * Gets a new access token with the session's stored credentials and persists it. The
	 * credential type picks the endpoint; any other value, including usergenerated or null, throws
	 * IllegalArgumentException.
	 */
	public void authorize(ClientSession session) throws IOException, ProtocolException {
		String credentialType = session.getProperty(PROPERTY_CREDENTIAL_TYPE);

		MethodType authorizeMethod; 
		if (CREDENTIAL_TYPE_CLIENTGENERATED.equals(credentialType)) {
			authorizeMethod = MethodType.AUTHORIZE_CLIENT_GENERATED_JSON;
			
		} else if (CREDENTIAL_TYPE_FACEBOOK.equals(credentialType)) {
			authorizeMethod = MethodType.AUTHORIZE_FACEBOOK_JSON;
			
		} else {
			throw new IllegalArgumentException("Credential type '" + credentialType + "' is not supported on 'authorize'!");
		}

		Hashtable requestParams = new Hashtable();
		// Hashtable rejects null values, so the session must hold client_secret, key and secret.
		requestParams.put("client_secret", session.getProperty("client_secret"));
		requestParams.put("key", session.getProperty("key"));
		requestParams.put("secret", session.getProperty("secret"));

		// This call also goes through callService, which adds cid, client_id and any existing
		// access_token to these parameters.
		RESTfulResult result = getRESTfulServiceFactory().callService(authorizeMethod, session, requestParams);

		if (result != null && result.hasProperty("access_token")) {
			String accessToken = result.getString("access_token");
			String accessTokenExpires = result.getString("expires_in");

			// Both the token and its expiry must be present; otherwise control falls through to
			// the IOException below.
			if (accessToken != null && accessTokenExpires != null) {
				session.setProperty("access_token", accessToken);
				session.setProperty("expires_in", accessTokenExpires);

				if (session.getProperty("userId") == null) {
				}

				session.persist();
				return;
			}
		}

		throw new IOException("Authorization failed: " + result);

	}
}
