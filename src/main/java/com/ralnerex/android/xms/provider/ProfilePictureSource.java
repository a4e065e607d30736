package com.ralnerex.android.xms.provider;

import android.net.Uri;

import com.ralnerex.android.commons.ImageUtils;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.sdk.media.MediaCache;
import com.ralnerex.sdk.media.StreamDataDescriptor;

import java.io.IOException;

/**
 * A one-entry media cache whose descriptor holds the picture at the given URI, decoded with its
 * orientation applied and re-encoded as JPEG. It reports itself as disabled.
 */
public final class ProfilePictureSource extends MediaCache
{
	private final Uri uri;
	
	public ProfilePictureSource(Uri uri)
	{
		this.uri = uri;
	}
	
	@Override
	public final String getFileName()
	{
		return "image/jpeg";
	}

	@Override
	public final int getCapacity()
	{
		return 1;
	}

	@Override
	protected final StreamDataDescriptor createDescriptor(String key)
	{
		// The key is ignored; every descriptor is built from the same URI.
		return new StreamDataDescriptor(loadImageBytes());
	}
	
	private byte[] loadImageBytes()
	{
		byte[] bytes = null;
		try
		{
			// The last argument is true for any URI outside the app's media authority.
			bytes = ImageUtils.toJpegBytes(ImageUtils.decodeImageOriented(XmsControl.getInstance()
					.getAppContext().getContentResolver(), uri, !XMSMediaProvider.isMediaUri(uri)));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// Null when decoding fails.
		return bytes;
	}

	@Override
	public final String getMediaType()
	{
		return "profilepicture";
	}

	@Override
	public final boolean isEnabled()
	{
		return false;
	}
}
