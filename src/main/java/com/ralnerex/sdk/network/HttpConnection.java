package com.ralnerex.sdk.network;

import com.ralnerex.http.ChunkLengthSettable;
import com.ralnerex.util.Log2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

/**
 * @see com.ralnerex.http.HttpConnection
 * @see com.ralnerex.http.ChunkLengthSettable
 */
final class HttpConnection implements com.ralnerex.http.HttpConnection,ChunkLengthSettable {

	private URL url;
	private HttpURLConnection connection;
	private OutputStream outputStream;
	private InputStream inputStream;

	private int mode;

    /**
     * connectType is passed to setChunkLength, where only 0 and -1 change settings. On failure the
     * partly opened connection is disconnected and the exception rethrown.
     */
    HttpConnection(String url, int connectType) throws IOException {
		try {
			this.url=new URL(url);
			connection=(HttpURLConnection)this.url.openConnection();
            // Asks for an uncompressed body, so the stream is read exactly as it was sent.
            connection.setRequestProperty("Accept-Encoding", "identity");

			connection.setDoInput(true);
			setChunkLength(connectType);
		} catch (IOException e) {
			Log2.error(ConnectionFactory.TAG,"Exception creating HTTP connection",e);
			if (connection != null) {
				connection.disconnect();
			}
			throw e;
		}
	}

	// 0: short timeouts; -1: long timeouts with chunked streaming and buffered streams
	@Override
	public final void setChunkLength(int mode){
		this.mode = mode;
		switch (mode) {
		case 0 :
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			break;
		case -1 : {
			connection.setConnectTimeout(60000);
			connection.setReadTimeout(60000);
			// A chunk size of 0 lets HttpURLConnection choose its default. This must be set before
			// the connection is made.
			connection.setChunkedStreamingMode(0);
			// Streams already obtained are wrapped too, so switching to -1 later still buffers
			// them.
			if(inputStream!=null) inputStream  = (inputStream instanceof BufferedInputStream? inputStream : new BufferedInputStream(inputStream));
			if(outputStream!=null) outputStream  = (outputStream instanceof BufferedOutputStream? outputStream : new BufferedOutputStream(outputStream));
		}
		break;
		}
	}

	@Override
	public final InputStream getInputStream() throws IOException {
		if (inputStream == null) {
			inputStream = connection.getInputStream();
            switch (mode) {
            case -1 : {
                inputStream = (inputStream instanceof BufferedInputStream? inputStream : new BufferedInputStream(inputStream));
            }
            }
		}
		return inputStream;
	}

	@Override
	public final OutputStream getOutputStream() throws IOException {
		if (outputStream == null) {
			// setDoOutput has to be set before the output stream is first requested.
			connection.setDoOutput(true);			
			outputStream = connection.getOutputStream();
			switch (mode) {
			case -1 : {
				outputStream  = (outputStream instanceof BufferedOutputStream? outputStream : new BufferedOutputStream(outputStream));
			}
            }
		}
		return outputStream;
	}

	@Override
	public final void disconnect() throws IOException {
		HttpURLConnection conn = connection;
		if (conn != null) {
			// Fields are cleared first, so isConnected reports false even if flush throws. The
			// finally still disconnects.
			this.url = null;
			connection = null;
			try {
				final OutputStream os = outputStream;
				if (os != null) {
					os.flush();
				}
			} finally {
				conn.disconnect();
			}
		}
	}

	@Override
	public final boolean isConnected() {
		return connection != null;
	}

	@Override
	public final void setRequestMethod(String s) throws ProtocolException {
		connection.setRequestMethod(s);
	}

	@Override
	public final String getHeaderField(String s) {
		return connection.getRequestProperty(s);
	}

	@Override
	public final void setUseCaches(boolean flag) {
		connection.setInstanceFollowRedirects(flag);
	}

	@Override
	public final void setRequestProperty(String s, String s1) {
		connection.setRequestProperty(s, s1);
	}

	@Override
	public final int getResponseCode() throws IOException {
		return connection.getResponseCode();
	}

	@Override
	public final String getResponseMessage() throws IOException {
		return connection.getResponseMessage();
	}

	@Override
	public final String getRequestProperty(String name){
		return connection.getHeaderField(name);
	}

	@Override
	public final String getHeaderFieldKey(int n){
		return connection.getHeaderFieldKey(n);    	
	}

	@Override
	public final int getContentLength2(){
		return connection.getContentLength();    	
	}
}
