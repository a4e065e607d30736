package com.ralnerex.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Utilities related to byte sequences.
 * 
 * 
 */
public final class ByteUtils {
    // /////////////////////////
    //
    // BASE64
    //
    private static final byte[] ENCODE_TABLE = {
        // A-Z
        65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88,
        89, 90,
        // a-z
        97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115,
        116, 117, 118, 119, 120, 121, 122,
        // 0-9
        48, 49, 50, 51, 52, 53, 54, 55, 56, 57,
        // END
        43, 47};

    /**
     * Indexed by character code; characters outside the encode table, '=' included, stay 0 and so
     * add no bits.
     */
    private static final byte[] DECODE_TABLE = new byte[128];

    public static byte[] base64Encode(byte[] buf) {
        // Number of bytes
        int bytes = buf.length;
        // Encoded size
        int quadsLength = (bytes + 2) / 3;
        // Three input bytes per four output characters, rounded up, e.g. 4 bytes give 2 quads, 8
        // characters.
        byte[] result = new byte[4 * quadsLength];

        // Convert the bytes in quads
        int s = 0;
        int d = 0;
        for (int i = 0; i < quadsLength; i++) {
            // Read 3 bytes
            int val = 0;
            // Bytes past the end read as zero; the characters they produce are later overwritten
            // with '='.
            for (int j = 0; j < 3; j++) {
                // If truncated, add padding
                val |= (s < bytes ? (buf[s++] & 0xff) : 0) << (16 - j * 8);
            }

            // Convert to quad and write
            for (int j = 0; j < 4; j++) {
                result[d++] = ENCODE_TABLE[(val >> (18 - j * 6)) & 63];
            }
        }

        // Fill padding
        int pad = (bytes % 3 == 0) ? 0 : 3 - bytes % 3;
        // e.g. 4 bytes leave 4 % 3 = 1, so pad is 2 and the last two characters become '='.
        for (int i = 0; i < pad; i++) {
            result[result.length - 1 - i] = '=';
        }

        return result;
    }

    public static byte[] base64Decode(byte[] buf) {
        // Check padding
        int pad = 0;
        // Expects at least two characters; only the last two are checked for '='.
        for (int i = 1; i <= 2; i++) {
            if (buf[buf.length - i] == '=') {
                pad += 1;
            }
        }

        // Calculate the size of the resulting buffer
        int result = (buf.length >> 2) * 3 - pad;
        // e.g. "QQ==" gives 4 / 4 * 3 - 2 = 1 byte; characters beyond a multiple of four are
        // ignored.
        byte[] resultBuff = new byte[result];

        // Covert characters to the original byte sequence
        int s = 0;
        int d = 0;
        for (int i = 0; i < (buf.length >> 2); i++) {
            int val = 0;
            // Decode 4 characters to 3 bytes
            for (int j = 0; j < 4; j++) {
                byte b = buf[s++];
                val |= (b < 0 ? 0 : DECODE_TABLE[b]) << (18 - j * 6);
            }

            // Write the bytes
            for (int j = 0; j < 3 && d < resultBuff.length; j++) {
                // The loop stops at the result length, so the zero bytes decoded from padding are
                // dropped.
                resultBuff[d++] = (byte) ((val >> (16 - j * 8)) & 0xff);
            }
        }
        return resultBuff;
    }

    static {
        // Initialise the reverse base64 array:
        for (int i = 0; i < ENCODE_TABLE.length; i++) {
            // Static initialisers run in textual order, so both tables already exist here; each
            // character maps back to its 6-bit index.
            DECODE_TABLE[ENCODE_TABLE[i]] = (byte) i;
        }
    }

    // /////////////////////////
    //
    // URL UTF-ENCODE
    //
    /**
     * Utility method to convert Unicode URL string to ASCII string with %xx
     * escapes for use on the internet. Letters, digits and the characters
     * -_.!~*'() are left unchanged; spaces become "%20" and every other
     * character is written as its UTF-8 bytes in %xx escapes.
     * 
     * @param str where the characters are stored in a string array to be
     *            converted to URLEncoding.
     * @return String of ASCII chars, now ready for use in a URL.
     */
    public static StringBuffer urlEncode(String str) {
        // takes a string with a unicode UTF8 url in it and converts it to ASCII
        // string with %xx escapes for use on the internet

        // make a place for our return value
        int len = str.length();
        StringBuffer s = new StringBuffer(len);

        // for each char in str, update s
        for (int i = 0; i < len; i++) {
            // this way we don't sign-extend negative chars
            char ch = str.charAt(i);
            if (('A' <= ch && ch <= 'Z') || ('a' <= ch && ch <= 'z')) {
                // safe, don't touch
                s.append(ch);
            } else if ('0' <= ch && ch <= '9') {
                // number, don't touch
                s.append(ch);
            } else if (ch == ' ') {
                // space is converted to %20, not to a +
                s.append("%20");

            } else if ("-_.!~*'()".indexOf(ch) >= 0) {
                // leave all these chars alone.
                s.append(ch);
            }

            else if (ch <= 0x007F) {
                // other ASCII char like tab -- 1 byte
                appendHexEscape(s, ch);
            } else if (ch <= 0x07FF) {
                // non-ASCII -- 2 byte
                appendHexEscape(s, 0x0c0 | (ch >> 6));
                // e.g. U+00E9 is written as %C3 above and %A9 here; characters above 0x07FF take
                // the three-byte branch below.
                appendHexEscape(s, 0x080 | (ch & 0x03F));
            } else {
                // non-ASCII -- 3 byte
                appendHexEscape(s, 0x0E0 | (ch >> 12));
                appendHexEscape(s, 0x080 | ((ch >> 6) & 0x03F));
                appendHexEscape(s, 0x080 | (ch & 0x03F));
            }
        }

        // return URLEncoded String result
        return s;
    }

    /**
     * Utility method to append a String with a %xx escape for a char outputs
     * things in UPPER CASE. Uses 2 hex characters.
     * 
     * @param sb where to append "%xx" escape. last byte in hex, upper case.
     * @param b byte value to be converted to %xx .
     */
    private static void appendHexEscape(StringBuffer sb, int b) {
        // Upper-case, always two digits; only the low eight bits of b are used, e.g. 0xC3 gives
        // "%C3".
        sb.append('%');
        // do the high nybble
        int high = (b >> 4) & 0x0f;
        // uses fact that A is 10 in hex
        high += (high < 10) ? 0x30 : (0x41 - 10);
        sb.append((char) high);
        // do the low nybble
        int low = b & 0x0f;
        // uses fact that A is 10 in hex
        low += (low < 10) ? 0x30 : (0x41 - 10);
        sb.append((char) low);
    }

    /**
     * Utility method to convert UTF-8 encoded URL string to Unicode string. The
     * routine will not affect any ascii characters, so you can pass an entire
     * URL to this, but it will convert any Kanji and other special characters.
     * 
     * @param s UTF-8 based string to be converted: An ASCII string containing
     *            "%xx" escaped characters for use on the internet. Can NOT
     *            contain "%u0300" type escapes
     * @return String of Unicode characters representing the same string.
     */
    public static String urlDecode(String s) {
        // take UTF8 chars with %xx escapes and convert to a unicode string
        // for use in Java. This is the reverse of urlEncode.
        // This code assumes but does not check that the URL UTF8 string is
        // well formed.

        // Don't test for illegal characters like control chars, / : , ; . or " here.

        // accumulator for the unicode string
        StringBuffer uStr = new StringBuffer();
        // '+' becomes a space; after '%' exactly two hex digits of either case are read, so a '%'
        // near the end throws StringIndexOutOfBoundsException.
        int len = s.length();
        // number of utf8 bytes remaining
        int utfBytes = -1;
        // accumulator for constructing the next unicode char
        int uVal = 0;
        for (int i = 0; i < len; i++) {
            char ch = s.charAt(i);
            switch (ch) {
            case '+':
                // convert + to a space
                ch = ' ';
                break;
            case '%':
                // get next two chars following
                i++;
                // convert two hex digits to a utf8 byte
                // look at high birt
                int hb4 = s.charAt(i);
                if (Character.isDigit((char) hb4)) {
                    hb4 = hb4 - '0';
                } else {
                    hb4 = Character.toLowerCase((char) hb4) + 10 - 'a';
                }
                // mask to bottom 4 bits
                hb4 = hb4 & 0x0f;
                // look at low bits
                i++;
                int lb4 = s.charAt(i);
                if (Character.isDigit((char) lb4)) {
                    lb4 = lb4 - '0';
                } else {
                    lb4 = Character.toLowerCase((char) lb4) + 10 - 'a';
                }
                // mask to bottom 4 bits
                lb4 = lb4 & 0x0f;
                ch = (char) ((hb4 << 4) | lb4);
                break;
            default:
                // regular ASCII char, appended unchanged
                break;
            }
            // Every byte, escaped or literal, passes this UTF-8 state machine; a lead byte only
            // sets utfBytes and is not emitted itself.
            if ((ch & 0xc0) == 0x80) {
                // continuing utf8 char
                uVal = (uVal << 6) | (ch & 0x3f);
                // e.g. %C3%A9: the lead leaves uVal 0x03, then (0x03 << 6) | 0x29 = 0xE9 is
                // emitted once utfBytes reaches 0.
                utfBytes--;
                // dangerous that ANY place does not finish off a 3 sequence char.
                if (utfBytes == 0) {
                    // all done we are now a real char
                    uStr.append((char) uVal);
                }
            } else if ((ch & 0x80) == 0x00) {
                // pure ASCII char
                uStr.append(ch);
            } else if ((ch & 0xE0) == 0xc0) {
                // first char of 2 byte sequence
                uVal = ch & 0x1f;
                utfBytes = 1;
            } else if ((ch & 0xF0) == 0xE0) {
                // first char of 3 byte sequence
                uVal = ch & 0x0f;
                utfBytes = 2;
            } else if ((ch & 0xF8) == 0xF0) {
                // first char of 4 byte sequence
                uVal = ch & 0x07;
                utfBytes = 3;
            } else if ((ch & 0xFC) == 0xF8) {
                // first char of 5 byte sequence
                uVal = ch & 0x03;
                utfBytes = 4;
            } else {
                // first char of 6 byte sequence
                uVal = ch & 0x01;
                utfBytes = 5;
            }
        }
        // return Unicode String result
        return uStr.toString();
    }

    // /////////////////////////
    //
    // HEXADECIMAL BASED
    //
    public static String toHex(byte[] bytes) {
        // Lower case, two characters per byte, e.g. {0x0A, (byte) 0xFF} gives "0aff"; empty input
        // gives "".
        StringBuffer hexBuf = new StringBuffer();
        for (int i = 0, n = bytes.length; i < n; i++) {
            int v = bytes[i];
            // The mask removes sign extension, so 0xA5 gives 0xa here, then 0x5 below.
            v = (v >>> 4) & 0x0f;
            // ugly calculation for hex-digit
            for (int b = 0; b < 2; b++) {
                if (v >= 0 && v <= 9) {
                    hexBuf.append((char) (v + '0'));
                } else // 10-15
                {
                    hexBuf.append((char) ((v - 10) + 'a'));
                }
                v = bytes[i] & 0x0f;
            }
        }
        return hexBuf.toString();
    }

    public static byte[] fromHex(char[] chars) {
        final int n = chars.length;
        // Checked before allocation, so odd input throws without partial output; empty input gives
        // an empty array.
        if ((n & 1) != 0) {
            throw new IllegalArgumentException("Odd number of characters.");
        }
        byte[] result = new byte[n >> 1];
        for (int i = 0, j = 0; i < n; j++) {
            // Java evaluates operands left to right, so the first call reads the high digit and
            // each i++ happens in order; the reported index is that of the bad character.
            int byteVal = (hexDigitValue(chars[i], i++) << 4) | hexDigitValue(chars[i], i++);
            result[j] = (byte) (byteVal & 0xff);
        }
        return result;
    }

    private static int hexDigitValue(char c, int position) {
        int value = Character.digit(c, 16);
        if (value == -1) {
            throw new IllegalArgumentException("Illegal hexadecimal character " + c
                    + " at index " + position);
        }
        return value;
    }

    // /////////////////////////
    //
    // MISCELLANEOUS
    //
    private static final String[] CHARSETS = {"UTF-8", "utf-8", "UTF8", "utf8",};

    public static String stripAccents(String original) {
        if (original == null) {
            return null;
        }

        // The two strings are parallel: the character at index p maps to replace's character at p,
        // so both must keep the same length and order.
        final String accents = "ÀàÈèÌìÒòÙùÁáÉéÍíÓóÚúÝýÂâÊêÎîÔôÛûŶŷÃãÕõÑñÄäËëÏïÖöÜüŸÿÅåÇçŐőŰű";
        final String replace = "AaEeIiOoUuAaEeIiOoUuYyAaEeIiOoUuYyAaOoNnAaEeIiOoUuYyAaCcOoUu";

        StringBuffer r = new StringBuffer();

        for (int i = 0, n = original.length(); i < n; i++) {
            char ch = original.charAt(i);

            // Characters not listed pass through unchanged.
            int p = accents.indexOf(ch);
            if (p >= 0) {
                ch = replace.charAt(p);
            }

            r.append(ch);
        }

        return r.toString();
    }

    /**
     * Shared by encodeString and decodeString; once a charset name throws it is skipped for all
     * later calls, and past the end the platform default is used.
     */
    private static int charsetIndex = 0;

    public static byte[] encodeString(String value) {
        while (charsetIndex < CHARSETS.length) {
            try {
                return value.getBytes(CHARSETS[charsetIndex]);
            } catch (UnsupportedEncodingException e) {
                charsetIndex++;
            }
        }
        // Fallback
        return value.getBytes();
    }

    public static String decodeString(byte[] buf) {
        while (charsetIndex < CHARSETS.length) {
            try {
                return new String(buf, CHARSETS[charsetIndex]);
            } catch (UnsupportedEncodingException e) {
                charsetIndex++;
            }
        }
        // Fallback
        return new String(buf);
    }

    // /////////////////////////
    //
    // DEFLATOR
    //

    /**
     * Compress the given byte[] at compression level 9.
     * 
     * @param data input array to be compressed.
     * @return the compressed array.
     * @throws IOException if something goes wrong.
     */
    public static byte[] deflate(byte[] data) throws IOException {

        if (data == null)
            throw new IllegalArgumentException("data cannot be null");

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        DeflaterOutputStream dos = new DeflaterOutputStream(baos, deflater);
        try {
            dos.write(data);
        } finally {
            // Flush and close errors are swallowed, so an exception from write is the one that
            // propagates.
            try {
                dos.flush();
            } catch (IOException ignoreit6) {
            }
            try {
                dos.close();
            } catch (IOException ignoreit7) {
            }
            deflater.end();
        }

        // Read only after the stream has been closed.
        return baos.toByteArray();
    }

    private ByteUtils() {
        // Prevent instantiation.
    }
}
