package com.ralnerex.util;

public final class Base64
{
	/**
	 * <p>
	 * Padding.
	 * </p>
	 */
	private final static byte padding = (byte) '=';

	/**
	 * <p>
	 * Character table.
	 * </p>
	 */
	private final static byte[] base64Alphabet = { (byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F',
		(byte) 'G', (byte) 'H', (byte) 'I', (byte) 'J', (byte) 'K', (byte) 'L', (byte) 'M', (byte) 'N', (byte) 'O',
		(byte) 'P', (byte) 'Q', (byte) 'R', (byte) 'S', (byte) 'T', (byte) 'U', (byte) 'V', (byte) 'W', (byte) 'X',
		(byte) 'Y', (byte) 'Z', (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f', (byte) 'g',
		(byte) 'h', (byte) 'i', (byte) 'j', (byte) 'k', (byte) 'l', (byte) 'm', (byte) 'n', (byte) 'o', (byte) 'p',
		(byte) 'q', (byte) 'r', (byte) 's', (byte) 't', (byte) 'u', (byte) 'v', (byte) 'w', (byte) 'x', (byte) 'y',
		(byte) 'z', (byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7',
		(byte) '8', (byte) '9', (byte) '+', (byte) '/' };

	/**
	 * <p>
	 * Reverse mapping.
	 * </p>
	 */
	private final static byte[] base64AlphabetReverse;

	static {
		// 128 entries cover ASCII. '=' and any character outside the alphabet map to 0, so padding
		// adds zero bits when decoding.
		base64AlphabetReverse = new byte[128];

		for (byte i = 0; i < base64Alphabet.length; i++)
		{
			base64AlphabetReverse[base64Alphabet[i]] = i;
		}
	}

	private Base64()
	{
	}

	// ************** PUBLIC METHODS **************

	/**
	 * <p>
	 * Encodes given array to Base64 format.
	 * </p>
	 * @param data The data to encode.
	 * @return Encoded data.
	 */
	public static byte[] encode(byte[] data)
	{
		byte[] outputData;
		// Each 3-byte group becomes 4 characters, rounding up: 4 input bytes give 2 groups, so 8
		// characters.
		int quantumAmount = (data.length + 2) / 3;

		// allocating resulting array
		outputData = new byte[quantumAmount * 4];
		int ipc = 0,
			opc = 0;

		for (int i = 0; i < quantumAmount; i++)
		{
			// encoding triple of bytes:
			// step 1: splice bytes into quantum (24 bits)
			int quantum = 0;
			for (int k = 0; k < 3; k++)
			{
				// Bytes past the end count as 0. The mask stops negative bytes from sign-extending
				// into the other slots.
				int qt = ((ipc < data.length ? data[ipc++] : 0) & 0xFF);
				qt <<= (2 - k) * 8;

				quantum |= qt;
			}

			// step 2: splice quantum into 4 Base64 chars (6 bits)
			for (int k = 0; k < 4; k++)
			{
				// Takes 6-bit slices from the high end of the 24-bit quantum.
				int out = (quantum >> ((3 - k) * 6)) & 0b00111111;

				// replace it with char
				outputData[opc++] = base64Alphabet[out];
			}
		}

		// calculating number of padding symbols and replacing last ones with padding char
		int pad = (data.length % 3 == 0 ? 0 : 3 - data.length % 3);
		// For 4 bytes, pad is 3 - 1 = 2, so the last two characters, built from zero filler,
		// become '='.
		for (int i = 0; i < pad; i++)
		{
			outputData[outputData.length - (i + 1)] = Base64.padding;
		}

		return outputData;
	}

	/**
	 * <p>
	 * Decode given data from Base64 format.
	 * </p>
	 * @param data The data to decode.
	 * @return Decoded data.
	 */
	public static byte[] decode(byte[] data)
	{
		// calculating number of bytes to skip
		int pad = 0;
		// Only the last two characters can be padding. The input must hold at least 2 characters.
		for (int i = 1; i <= 2; i++)
		{
			pad += (data[data.length - i] == Base64.padding ? 1 : 0);
		}

		byte[] outputData;
		// Length is taken in whole groups of 4, and leftover characters are ignored. For 8
		// characters with two '=', the output is 2 * 3 - 2 = 4 bytes.
		int quantumAmount = data.length >> 2;

		// allocating resulting array
		outputData = new byte[quantumAmount * 3 - pad];
		int ipc = 0,
			opc = 0;

		for (int i = 0; i < quantumAmount; i++)
		{
			// writing triple of bytes:
			// step 1: splice 4 Base64 chars into quantum (24 bits)
			int quantum = 0;
			for (int k = 0; k < 4; k++)
			{
				quantum |= (base64AlphabetReverse[data[ipc++]]) << ((3 - k) * 6);
			}

			// step 2: splice quantum into bytes
			for (int k = 0; opc < outputData.length && k < 3; k++)
			{
				// Shift binds looser than minus, so this is (2 - k) * 8. The opc bound stops the
				// bytes decoded from padding being written.
				outputData[opc++] = (byte) ((quantum >> (2 - k << 3)) & 0xFF);
			}
		}

		return outputData;
	}
}
