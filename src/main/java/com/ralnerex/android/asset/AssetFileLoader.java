/*
 * Android resource loader that opens bundled assets as buffered streams and reads app-private
 * files completely into byte arrays. Both reads use the Context supplied through recycle, which
 * must be called first. Read failures are logged and returned as null instead of being thrown.
 */
package com.ralnerex.android.asset;

import android.content.Context;

import com.ralnerex.http.EmptyMarker;
import com.ralnerex.http.Marker;
import com.ralnerex.http.ResourceLoader;
import com.ralnerex.util.ErrorReporter;
import com.ralnerex.util.Log2;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Android specific implementation of a ResourceLoader, which loads resources from the assets
 * and from local storage.
 */
public class AssetFileLoader implements ResourceLoader
{
	private static final String logTag = AssetFileLoader.class.getSimpleName();
	private Context context;
	private final Marker cache = new EmptyMarker();

	@Override
	public final void recycle(final Object context)
	{
		// The argument must be an Android Context. Any other type makes this cast throw
		// ClassCastException.
		this.context = (Context) context;
	}

	@Override
	public final InputStream openResource(String name)
	{
		BufferedInputStream is = null;
		try {
			// The caller owns the returned stream and must close it. If the asset cannot be
			// opened, the method returns null.
			InputStream io = context.getAssets().open(name);
			is = new BufferedInputStream( io);
		} catch (final IOException e) {
			Log2.debug(logTag,"Problean loading file "+name+":"+e);
		}
		return is;
	}

	@Override
	public final byte[] readBytes(final String name)
	{
		FileInputStream input = null;
		FileChannel channel = null;

		try {

			input = context.openFileInput(name);
			channel = input.getChannel();

			// The whole file is mapped read-only, from 0 to its size. It is then copied into a
			// heap buffer so the returned array stays valid after the channel is closed. For
			// example, a 10-byte file yields a 10-byte array.
			MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());

			final ByteBuffer byteBuffer = ByteBuffer.allocate((int) channel.size());
			byteBuffer.put(buffer);
			return byteBuffer.array();
		} catch (final FileNotFoundException e) {
			Log2.debug(logTag,"Problem loading "+name+":"+ e);
			return null;
		} catch (final Exception e) {
			Log2.debug(logTag,"Problem loading "+name+":"+e);
			ErrorReporter.report("Problem loading "+name,e.getClass()+" : "+e.getMessage(),logTag);
			return null;
		} finally {
			// The stream and the channel are closed in separate try blocks, so a failure closing
			// one does not skip closing the other.
			if (input != null) {
				try {
					input.close();
				} catch (final IOException e) {
					Log2.error(logTag, "Problem closing input stream "+name+":"+e, e);
				}
			}

			if (channel != null) {
				try {
					channel.close();
				} catch (final IOException e) {
					Log2.error(logTag, "Problem closing output stream "+name+":"+e, e);
				}
			}
		}
	}
}
