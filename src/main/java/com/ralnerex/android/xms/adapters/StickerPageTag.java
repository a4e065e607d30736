/*
 * Marks a pager page with its position and whether a recent-stickers page existed when the page
 * was built.
 */
package com.ralnerex.android.xms.adapters;

final class StickerPageTag
{
	private final int position;
	private final boolean header;

	StickerPageTag(final int position, final boolean header)
	{
		this.position = position;
		this.header = header;
	}

	public final boolean isHeader()
	{
		return header;
	}

}
