package com.ralnerex.sdk.network;

import com.ralnerex.sdk.ConfigInfo;
import com.ralnerex.sdk.MessageParseException;
import com.ralnerex.sdk.Message2;
import com.ralnerex.sdk.MessageParser;
import com.ralnerex.util.ByteUtils;
import com.ralnerex.util.Log2;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Reads newline separated messages and parameter lines from a stream and dispatches them to a listener.
 */
final class LineReader implements Runnable {

	private volatile boolean closed = false;
	private final MessageListener listener;
	private long lastActivity = -1;
	private InputStream input;

	private final boolean buffered;

	protected LineReader(InputStream input, MessageListener listener){ 
		this.input = input;
		this.listener = listener;
		// Buffered reading is on unless the config flag ralnerex.client.nobufferedreading is set.
		buffered = !ConfigInfo.getValue("ralnerex.client.nobufferedreading"); //$NON-NLS-1$
		lastActivity = System.currentTimeMillis(); 
	}

	/**
	 * Marks the reader closed before closing the stream, so the read loop ends without reporting
	 * an error. force is not used.
	 */
	protected final synchronized void close(boolean force){        
		closed = true;
		try {
			input.close();
		} catch (IOException e) {
			// intentionally empty
		}
	}

	// Final clean-up
	private synchronized void terminate() {
		try {
			input.close();
		} catch (IOException e) {
			// intentionally empty
		}
		// onError fires only when the loop ended without close(), that is on end of stream or a
		// read failure.
		if (!closed) {
			listener.onError();
			this.closed = true;
		}
	}

	protected final void startReading(boolean blocking){
		Log2.debug("LineReader","startRead --> "+true); //$NON-NLS-1$ //$NON-NLS-2$
		// Always reads on a new thread. blocking is not used.
		new Thread(this).start();
	}

	protected final synchronized long getLastActivity() {
		return lastActivity;
	}

	protected final synchronized void enableBuffering(){
		ConnectionFactory.getInstance();
		final InputStream raw = input;
		final com.a.a.j bis = new com.a.a.j(raw);
		bis.a(2);
		input = bis;
	}

	@Override
	public final void run() {
		try {
			final byte[] b = buffered ? new byte[2048] : null;
			final StringBuffer sb = new StringBuffer();
			int i = 0;
			int bytesread = 0;
			int bufferpos = 0;

			int counter = 0;
			lastActivity = System.currentTimeMillis();
			while (i != -1 && ! closed) {
				if (buffered) {
					if (bufferpos >= bytesread) {
						bytesread = input.read(b, 0, b.length);
						bufferpos = 0;
						if (bytesread == -1) {
							break;
						}
					}
					// Masked to 0..255 so that byte 0xFF is not mistaken for end of stream (-1).
					i = b[bufferpos++]&0xff ;
				} else {
					i = input.read();
				}
				if (i == - 1) {
					break;
				}
				// lastActivity is refreshed every 100 or so bytes as well as after each line, so a
				// long line still counts as activity.
				if(counter++ > 100){
					synchronized (this) {
						lastActivity = System.currentTimeMillis();
						counter = 0;
					}
				}
				// Byte 10 is '\n'. Each byte is appended as a single char, so only single-byte
				// text comes through unchanged.
				if(i==10){
					// empty lines are skipped
					if(sb.length()>0) {
						// Lines starting with '#' hold name=value pairs, each ended by ';'.
						// Example: "#a=1;b=2;" yields a and b. A last pair without a trailing ';'
						// is not stored.
						if(sb.charAt(0)=='#'){
							final String data = sb.toString();							
							final Hashtable parameters = new Hashtable();
							int start = 0;
							int valueE = 0;
							int length = data.length();
							while(start<length){
								int valueS = start+1;
								for (valueE=start;valueE<length;valueE++) if(data.charAt(valueE)=='=') break;
								final int nameS = valueE+1;
								int nameE;
								for (nameE=valueE;nameE<length;nameE++) if(data.charAt(nameE)==';') break;
								// Parsing stops at the first pair that lacks '=' or a closing ';'.
								if (valueS>=length||valueE>=length||nameS>=length||nameE>=length) break;
								parameters.put(data.substring(valueS,valueE), ByteUtils.urlDecode(data.substring(nameS,nameE)));
								start = nameE;
							}
							if (!closed) {
								listener.onParameters(parameters);
							}
						} else {
							if (!closed) {
								try {
									final Message2 message = MessageParser.parseMessage(sb.toString());
									listener.onMessage(message);
								} catch (MessageParseException e) {
									Log2.error("LineReader","MalformedMessageException: "+e.getMessage(),e); //$NON-NLS-1$ //$NON-NLS-2$
								}
							}
							Thread.yield();
						}
						sb.delete(0, sb.length());
						setLastActivity(System.currentTimeMillis());
					}
				} else
					sb.append((char)i);
			}
		} catch (final Exception e) {
			// Exceptions after close() are expected and are not logged.
			if (!closed) {
				Log2.error("LineReader","Exception on LineReader.run(): "+e,e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} finally {
			terminate();
		}
	}

	private synchronized void setLastActivity(long value) {
		lastActivity = value;
	}
}
