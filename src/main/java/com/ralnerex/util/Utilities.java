package com.ralnerex.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * General helpers of the earlier client generation. Most pass on to the classes that hold the
 * same job now (ByteUtils, StreamUtils, StringUtils, Digest, Enumerations).
 */
public final class Utilities {

    private Utilities() {
    }

    /**
     * Answer to the bind challenge: the hex keyed MAC of the challenge, keyed by the last (hex)
     * part of the access token "id|user|key". The client id is sent beside it, not mixed in.
     */
    public static String getResponseFromChallenge(String challenge, String accessToken, String clientId) {
        return Digest.encrypt(Digest.getLastToken(accessToken), ByteUtils.encodeString(challenge));
    }

    public static String extractTokenID(String accessToken) {
        return Digest.getMiddleToken(accessToken);
    }

    public static String extractTokenSecret(String accessToken) {
        return Digest.getLastToken(accessToken);
    }

    public static String calculateSignature(String tokenSecret, byte[] data) {
        return Digest.encrypt(tokenSecret, data);
    }

    public static String md5(String value) {
        return Digest.hash(value);
    }

    public static String generateRandomString(int length) {
        return Digest.randomString(length);
    }

    public static StringBuffer urlEncode(String value) {
        return ByteUtils.urlEncode(value);
    }

    public static String urlDecode(String value) {
        return ByteUtils.urlDecode(value);
    }

    public static byte[] toUTF8(String value) {
        return ByteUtils.encodeString(value);
    }

    public static String fromUTF8(byte[] data) {
        return ByteUtils.decodeString(data);
    }

    public static byte[] deflate(byte[] data) throws IOException {
        return ByteUtils.deflate(data);
    }

    public static byte[] streamToBytes(InputStream in) throws IOException {
        return StreamUtils.readAll(in, true);
    }

    public static byte[] streamToBytes(InputStream in, boolean closeInput) throws IOException {
        return StreamUtils.readAll(in, closeInput);
    }

    /**
     * Copies count bytes after offset; the returned stream is positioned where the copy began.
     */
    public static InputStream streamCopy(InputStream in, OutputStream out, int offset, int count) throws IOException {
        return StreamUtils.copyRange(in, out, offset, count, true);
    }

    public static InputStream streamCopy(InputStream in, OutputStream out, int offset, int count, boolean reset) throws IOException {
        return StreamUtils.copyRange(in, out, offset, count, reset);
    }

    public static Enumeration elements(Object[] array) {
        return Enumerations.enumerationOf(array);
    }

    public static Vector newVector(Collection elements) {
        return new Vector(elements);
    }

    public static boolean isEmpty(String value) {
        return !StringUtils.isNotEmpty(value);
    }

    public static String join(char separator, Object[] tokens) {
        return StringUtils.join(separator, tokens);
    }

    public static String replaceAll(String src, String find, String replace) {
        return StringUtils.replaceAll(src, find, replace);
    }

    /**
     * Splits at every occurrence of the separator; trailing empty parts are dropped.
     */
    public static String[] split(String value, String separator) {
        return value.split(Pattern.quote(separator));
    }
}
