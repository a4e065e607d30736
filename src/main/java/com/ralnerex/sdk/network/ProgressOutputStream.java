package com.ralnerex.sdk.network;

import com.ralnerex.io.FilterOutputStream;
import com.ralnerex.util.ProgressListener;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Reports progress of bytes written to the wrapped stream, using the same update rules as
 * ProgressInputStream.
 */
public class ProgressOutputStream extends FilterOutputStream {

	private final String id;
	private final int totalBytes;
	private final ProgressListener pl;
	
	private int bytesWritten = 0;
	private int currentPercentage = 0;

    /**
	 * Percentage-based update type: 
     * ralnerex will only update every X% completion (see the UPDATE_PERCENTAGE_INTERVAL field).
	 */
	public static final int UPDATE_TYPE_PERCENTAGE_BASED = 2;
	
	/**
	 * Use this to define a bytes-based update:
	 * ralnerex will only update every X bytes (see the UPDATE_BYTES_INTERVAL field).
	 */
	public static final int UPDATE_TYPE_BYTES_BASED = 1;
	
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
	
	private final int updateType;
	
	/**
	 * @param out
	 * @param pl the listener to inform of progress.
     * @param totalBytes total number bytes that is expected to be written.
	 */
	public ProgressOutputStream(String id, OutputStream out, ProgressListener pl, int totalBytes, int updateType) {
		super(out);
		this.pl = pl;
		this.id = id;
		this.totalBytes = totalBytes;
		this.updateType = updateType;
	}
	
	/**
	 * See other constructor for more detail.
	 * @param id
	 * @param out
	 * @param pl
	 * @param totalBytes
	 */
	public ProgressOutputStream(String id, OutputStream out, ProgressListener pl, int totalBytes) {
		this(id, out, pl, totalBytes, UPDATE_TYPE_PERCENTAGE_BASED);
	}
	
	public String getID() {
		return this.id;
	}
	
	/**
	 * Writing exactly totalBytes always reports 100. Bytes mode fires at multiples of 512, and
	 * percentage mode fires each time the whole percentage rises, e.g. 1020 of 2000 bytes gives
	 * 51.
	 */
	private void updateProgress(int byteCount) {
		this.bytesWritten += byteCount;
		int oldPercentage = this.currentPercentage;
		this.currentPercentage = (int) ((this.bytesWritten * 100L) / this.totalBytes);
		
		if (this.bytesWritten == this.totalBytes) {
			// completed!
			this.pl.progressChanged(this.id, 100);
		} else {
			switch (this.updateType) {
			case UPDATE_TYPE_BYTES_BASED :
				if (this.bytesWritten % UPDATE_BYTES_INTERVAL == 0)
					this.pl.progressChanged(this.id, this.currentPercentage);
				break;
			case UPDATE_TYPE_PERCENTAGE_BASED :
				int percentageDiff = this.currentPercentage - oldPercentage;
				if (percentageDiff >= UPDATE_PERCENTAGE_INTERVAL)
					this.pl.progressChanged(this.id, this.currentPercentage);
				break;
			}
		}
	}

	public void write(int b) throws IOException {
		// The byte is counted as progress before it is passed on to the underlying stream.
		this.updateProgress(1);
		this.out.write(b);
	}
}
