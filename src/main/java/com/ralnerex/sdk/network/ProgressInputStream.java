package com.ralnerex.sdk.network;

import com.ralnerex.io.FilterInputStream;
import com.ralnerex.util.ProgressListener;

import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * Progress implementation of an InputStream. Using a ProgressListener,
 * the caller can be notified of the progress of reading bytes from this stream.
 * 
 */
public class ProgressInputStream extends FilterInputStream {

	private final String id;
	private final int totalBytes;
	private final ProgressListener pl;
	
	private int bytesRead = 0;
	private int currentPercentage = 0;
	
	private final int updateType;
	
	/**
	 * Number of bytes between progress updates in bytes-based mode
	 */
	private static final int UPDATE_BYTES_INTERVAL = 512;
	/**
	 * Percentage interval.
	 * value=1 -> will update every 1%
	 * value=5 -> will update every 5%
	 */
	private static final int UPDATE_PERCENTAGE_INTERVAL = 1;
	
	/**
	 * Use this to define a bytes-based update:
	 * Progress events will only be fired every X bytes (see the UPDATE_BYTES_INTERVAL field)
	 */
	public static final int UPDATE_TYPE_BYTES_BASED = 1;
	
	/**
	 * Use this to define a percentage-based update: 
	 * ralnerex will only update every X% completion (see the UPDATE_PERCENTAGE_INTERVAL field).
	 */
	public static final int UPDATE_TYPE_PERCENTAGE_BASED = 2;
	
    /**
     * Creates a <code>ProgressInputStream</code>
     * by assigning the  argument <code>in</code>
     * to the field <code>this.in</code> so as
     * to remember it for later use.
     *
     * @param in the underlying input stream.
     * @param pl the listener to inform of progress.
     * @param totalBytes total number bytes that is expected to be read.
     */	
	public ProgressInputStream(String id, InputStream in, ProgressListener pl, int totalBytes, int updateType) {
		super(in);
		this.pl = pl;
		this.id = id;
		this.totalBytes = totalBytes;
		this.updateType = updateType;
	}
	
	/**
     * Creates a <code>ProgressInputStream</code>
     * by assigning the  argument <code>in</code>
     * to the field <code>this.in</code> so as
     * to remember it for later use.
     *
     * @param in the underlying input stream.
     * @param pl the listener to inform of progress.
     * @param totalBytes total number bytes that is expected to be read.
     */	
	public ProgressInputStream(String id, InputStream in, ProgressListener pl, int totalBytes) {
		this(id, in, pl, totalBytes, UPDATE_TYPE_PERCENTAGE_BASED);
	}

	public String getId() {
		return this.id;
	}
	
	/**
	 * Called once per byte read. Example: with totalBytes 2000, after 1020 bytes the percentage is
	 * 51. Reaching exactly totalBytes always reports 100 whatever the update type; an unknown
	 * update type reports only that.
	 */
	private void updateProgress(int byteCount) {
		this.bytesRead += byteCount;
		int oldPercentage = this.currentPercentage;
		this.currentPercentage = (int) ((this.bytesRead * 100L) / this.totalBytes);
		
		if (this.bytesRead == this.totalBytes) {
			// completed!
			this.pl.progressChanged(this.id, 100);
		} else {
			switch (this.updateType) {
			case UPDATE_TYPE_BYTES_BASED :
				// Fires whenever the running total is a multiple of 512, e.g. at 512, 1024 and
				// 1536.
				if (this.bytesRead % UPDATE_BYTES_INTERVAL == 0) 
					this.pl.progressChanged(this.id, this.currentPercentage);
				break;
			case UPDATE_TYPE_PERCENTAGE_BASED :
				// Since progress advances one byte at a time, this fires once each time the whole
				// percentage goes up.
				int percentageDiff = this.currentPercentage - oldPercentage;
				if (percentageDiff >= UPDATE_PERCENTAGE_INTERVAL)
					this.pl.progressChanged(this.id, this.currentPercentage);
				break;
			}
		}
	}
	
	/**
	 * Reads the next byte of data from the input stream.
	 * The value byte is returned as an <code>int</code>
	 * in the range <code>0</code> to <code>255</code>. 
	 * If the end of the stream is reached, the value
	 * <code>-1</code> is returned.
	 * Every time a byte is read,
	 * the progress is updated.
	 * 
	 * @return The next byte of data, or <code>-1</code> if the end
	 * of the stream is reached.
	 * @exception IOException if an I/O error occurs.
	 */
	public int read() throws IOException {
		int b = this.in.read();
	
		// End of stream is not counted as progress.
		if (b != -1) // Not yet finished
			this.updateProgress(1);
		
		return b;
	}
	
	/** 
	 * Reads if possible up to <code>len</code> bytes from the input stream into 
	 * a byte array.
	 * Return the number of byte read.
	 * Every time a byte is added to the array, 
	 * the progress is updated.
	 * 
	 * @param buf the array on where to put new data.
	 * @param offset the start offset in array <code>buf</code>.
	 * @param len the maximum number of bytes to read.
	 */
	public int read(byte[] buf, int offset, int len) throws IOException {
		int count = 0;
		int b;
		
		// Goes through read() byte by byte so every byte updates progress. Stops early at end of
		// stream, and returns -1 when no byte was left.
		for (int i = 0; i < len; i++) {
			b = read();
			if (b == -1)
				break;
			
			buf[offset+(count++)] = (byte) b;
		}
		
		return (count == 0 && len > 0) ? -1 : count;
	}
}
