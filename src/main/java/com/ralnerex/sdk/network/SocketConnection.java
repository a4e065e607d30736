package com.ralnerex.sdk.network;

import com.ralnerex.util.Log2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * @see com.ralnerex.http.Connection
 */
final class SocketConnection implements com.ralnerex.http.Connection {
	// Raw streams
	private Socket socket;
	private InputStream inputStream;
	private OutputStream outputStream;

	SocketConnection(String url, boolean secure) throws IOException{
		if (url == null ||url.trim().length() == 0) {
			throw new IllegalArgumentException("The URL must be provided!"); //$NON-NLS-1$
		}

		// url is either host or host:port. Example: "h:5222" connects to port 5222. Without a
		// port, 443 is used when secure and 110 otherwise. A non-numeric port throws
		// NumberFormatException.
		final String[] connectParams = url.split(":"); //$NON-NLS-1$
		final String host = connectParams[0];
		final int port;
		if(connectParams.length>1){
			port = Integer.parseInt(connectParams[1]);
		} else if(secure){
			port = 443;
		}else{
			port = 110;		
		}
		try {
			// Secure sockets come from the platform default SSL socket factory.
			socket = secure ? SSLSocketFactory.getDefault().createSocket(host,port) : new Socket(host, port);
			if (secure && !HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ((SSLSocket) socket).getSession())) {
				throw new SSLPeerUnverifiedException("Host name not verified: " + host); //$NON-NLS-1$
			}
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
			Log2.debug(ConnectionFactory.TAG,(secure ? "SECURE " : "")+"Connection established with: "+host+":"+port); //$NON-NLS-1$ //$NON-NLS-2$
		} catch(IOException e){
			Log2.error(ConnectionFactory.TAG,"Exception creating connection on "+host+":"+port, e); //$NON-NLS-1$ //$NON-NLS-3$
			if (socket!=null){
				try {
					socket.close();
				} catch (IOException ex) {
					Log2.error(ConnectionFactory.TAG,"Exception closing not finished connection",e); //$NON-NLS-1$ 
				}	
			}
			// The partial socket is closed and the exception rethrown, so no connection object
			// results.
			socket = null;

			throw e;
		}
	}	

	@Override
	public InputStream getInputStream() {
		return inputStream;
	}

	@Override
	public OutputStream getOutputStream(){
		return outputStream;
	}

	@Override
	public final void disconnect() throws IOException {
		Socket soc = socket;
		if (soc != null) {
			// Cleared before close, so isConnected is false even if close throws.
			socket = null;
			soc.close();
		}
	}

	@Override
	public final boolean isConnected() {
		return socket != null;
	}
}
