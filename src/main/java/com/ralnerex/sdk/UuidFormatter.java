package com.ralnerex.sdk;

import java.util.UUID;

public class UuidFormatter implements ByteDecoder {

	public UuidFormatter() {
	}

	/**
	 * Builds a UUID string from the last 16 bytes of the buffer.
	 */
	@Override
	public final String decode(final byte[] buf) {
		long part1 = 0;
		// Reads the last 16 bytes, big-endian, and ignores any earlier bytes. Fewer than 16 bytes
		// gives a negative index and throws. Masking with 0xFF stops sign extension.
		final int dif = buf.length - 16;
		for (int i = 0; i < 8; i++) {
			part1 <<= 8;
			part1 |= buf[dif + i] & 0xFF;
		}
		long part2 = 0;
		for (int i = 8; i < 16; i++) {
			part2 <<= 8;
			part2 |= buf[dif + i] & 0xFF;
		}
		return new UUID(part1, part2).toString();
	}

}
