/*
 * Static helpers for random tokens and strings, HMAC-SHA1 and MD5 hex digests built on Bouncy
 * Castle, and a signed parameter string built from a pipe-separated access token. Others split
 * that token, format a distance label and email a text report as a file attachment. Base64, hex
 * and string-to-byte work goes through ByteUtils. RANDOM is one shared SecureRandom used by both
 * random helpers.
 */
package com.ralnerex.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

public final class Digest {

    private static final Random RANDOM = new SecureRandom();

    // 36^4, the smallest five-digit number in base 36
    private static final int TOKEN_BASE = 1679616;

    private Digest() {
    }

    /**
     * Returns the text after the first occurrence of marker, up to the next newline or to the end.
     * It returns null when the marker is absent, or when text or marker is null; that exception is
     * caught and logged.
     */
    public static String extractAfter(String marker, String text) {
        String result = null;
        try {
            int markerIndex = text.indexOf(marker);
            if (markerIndex >= 0) {
                int startIndex = markerIndex + marker.length();
                int endIndex = text.indexOf('\n', startIndex);
                // endIndex is 0 only when marker is empty and text starts with a newline; the rest
                // of the text is then returned.
                result = endIndex > 0 ? text.substring(startIndex, endIndex)
                        : text.substring(startIndex);
            }
        } catch (Exception e) {
            Log2.error("Utilities", "Problem checking latest version", e);
        }
        return result;
    }

    public static String randomToken() {
        // nextInt(1679616 * 35) yields 0..58786559, so the sum spans 1679616..60466175, which is
        // 36^5 - 1. In base 36 this is always five lowercase characters, from "10000" to "zzzzz".
        return Integer.toString(TOKEN_BASE + RANDOM.nextInt(TOKEN_BASE * 35),
                36);
    }

    /**
     * Takes up to four bytes from each nextInt, shifting right 8 bits at a time, then
     * Base64-encodes them. The '=' padding becomes spaces and is trimmed. For length 4 the
     * encoding is 8 characters ending "==", so 6 characters are returned; the result length is not
     * the length argument.
     */
    public static String randomString(int length) {
        byte[] array = new byte[length];
        for (int i = 0, n = array.length; i < n;) {
            int rnd = RANDOM.nextInt();
            // Iterate over up to 4 bytes.
            for (int bit = 0, top = Math.min(n - i, 4); bit < top; bit++, i++) {
                array[i] = (byte) rnd;
                rnd >>= 8;
            }
        }
        return new String(ByteUtils.base64Encode(array)).replace('=', ' ').trim();
    }

    /**
     * Computes an HMAC-SHA1 of the bytes with the hex-decoded key and returns 40 lowercase hex
     * characters. An odd-length or non-hex key throws IllegalArgumentException from fromHex.
     */
    public static String encrypt(String keyString, byte[] unencryptedString) {

        // keyed MAC over the input data, the key is given in hex
        HMac mac = new HMac(new SHA1Digest());
        mac.init(new KeyParameter(ByteUtils
                .fromHex(keyString.toCharArray())));

        mac.update(unencryptedString, 0, unencryptedString.length);
        byte[] outBytes = new byte[mac.getMacSize()];
        mac.doFinal(outBytes, 0);

        return ByteUtils.toHex(outBytes);
    }

    /**
     * This method builds the signature from given parameters. In addition to
     * the base64-encoded parameters, it uses 'clientid', 'token' (the middle
     * part of the access token) and 'v'; the last part of the access token is
     * the hex key of the signature.
     * 
     * @param paramName
     * @param accessToken
     * @param clientid
     * @return the signed param
     */
    public static String buildSignedParams(String paramName,
            String accessToken, String clientid) {

        // preliminary check
        if (paramName == null || accessToken == null || clientid == null) {
            throw new IllegalArgumentException(
                    "None of the arguments should be null");
        }

        // split takes a regex, so the pipe is escaped. Trailing empty parts are dropped, so "a|b|"
        // gives two parts and fails the check.
        String[] accessTokenTriadArray = accessToken.split("\\|");
        if (accessTokenTriadArray.length != 3) {
            throw new IllegalArgumentException(
                    "accessToken should contain 3 parts");
        }

        // preparing components
        String keyString = accessTokenTriadArray[2];
        String tokenString = accessTokenTriadArray[1];
        // paramName is itself Base64; its decoded text goes in as raw query pairs between clientid
        // and token.
        String paramValue = new String(ByteUtils.base64Decode(paramName.getBytes()));

        StringBuilder sb = new StringBuilder();
        sb.append("clientid=");
        sb.append(clientid);
        sb.append("&");
        sb.append(paramValue);
        sb.append("&token=");
        sb.append(tokenString);
        sb.append("&v=1.0");

        StringBuilder encryptedStringWithParamsBuilder = new StringBuilder();
        // Splitting on '&' and rejoining removes every '&'. With clientid 7, decoded params "x=1"
        // and token T, the MAC input is "clientid=7x=1token=Tv=1.0".
        for (String param : sb.toString().split("&"))
            encryptedStringWithParamsBuilder.append(param);

        String encryptedStringWithParams = encryptedStringWithParamsBuilder
                .toString();

        HMac mac = new HMac(new SHA1Digest());

        mac.init(new KeyParameter(ByteUtils
                .fromHex(keyString.toCharArray())));
        // raw bytes of the concatenated parameters
        byte[] msgRaw = encryptedStringWithParams.getBytes();

        // compute the MAC over the data
        mac.update(msgRaw, 0, msgRaw.length);
        byte[] msgEnc = new byte[mac.getMacSize()];
        mac.doFinal(msgEnc, 0);

        String signature = ByteUtils.toHex(msgEnc);

        // Append "sig" parameter with signature value
        sb.append("&sig=");
        // The sig pair is appended after signing, so it is outside the MAC input; the whole query,
        // with its '&' separators, is then Base64-encoded.
        sb.append(signature);
        // return converted string as final result
        return new String(ByteUtils.base64Encode(sb.toString().getBytes()));
    }

    /**
     * Returns the text between the first and last '|'. With a single '|' or none, the begin index
     * passes the end index and substring throws.
     */
    public static String getMiddleToken(String accessToken) {
        if(accessToken != null) {
            return accessToken.substring(accessToken.indexOf('|')+1, accessToken.lastIndexOf('|'));            
        }
        return null;
    }

    /**
     * Returns the text after the last '|', or the whole string when there is none, since
     * lastIndexOf gives -1.
     */
    public static String getLastToken(String accessToken) {
        if(accessToken != null) {
            return accessToken.substring(accessToken.lastIndexOf('|')+1);
        }
        return null;
    }

    /**
     * MD5 of the bytes from ByteUtils.encodeString, returned as 32 lowercase hex characters.
     */
    public static String hash(String hash) {
        byte[] inBuffer = ByteUtils
                .encodeString(hash);
        MD5Digest md5 = new MD5Digest();
        md5.update(inBuffer, 0, inBuffer.length);
        byte[] outBuffer = new byte[16];
        md5.doFinal(outBuffer, 0);
        return ByteUtils.toHex(outBuffer);
    }

    /**
     * Below 1000 this gives whole metres, e.g. 850 becomes "850m". From 10000 up, kilometres are
     * truncated, e.g. 15999 becomes "15km".
     */
    public static String formatDistance(int dist) {
        String distStr;
        if (dist < 1000) {
            distStr = dist + "m";
        } else if (dist < 10000) {
            int km1 = (int) (dist / 1000d);
            double rest = dist / 1000d;
            int factor = (int) MathUtil.powerOfTen(10.0, 1);
            // km2 is the fraction of rest scaled by factor and taken modulo factor; km1 holds the
            // truncated whole kilometres.
            int km2 = (int) Math.abs(rest * factor) % factor;

            distStr = km1 + "." + km2 + "km";
        } else {
            // TODO: round...
            distStr = (int) (dist / 1000d) + "km";
        }
        return distStr;
    }

    @Deprecated
    public static String encryptDefault(String keyString) {
        // No message bytes are fed to the MAC, so the 32-hex result depends only on the key.
        HMac mac = new HMac(new MD5Digest());
        mac.init(new KeyParameter(ByteUtils
                .encodeString(keyString)));
        byte[] keyBytes = new byte[mac.getMacSize()];
        mac.doFinal(keyBytes, 0);
        return ByteUtils.toHex(keyBytes);
    }
    
    public static void sendReportByEmail(Context ctx, String report, String subject) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The body is left empty; the report travels only as the attachment.
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        try {
            String filePath = ctx.getExternalCacheDir() + "/report.txt";
            File file = new File(filePath);
            BufferedWriter buf = new BufferedWriter(new FileWriter(file, false));
            try {
                buf.append(report);
            } finally {
                buf.close(); // also flushes
            }
            Uri attachmentUri = Uri.parse("file://" + filePath);
            emailIntent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(ctx, "Can not send report", Toast.LENGTH_SHORT).show();
            return;
        }

        ctx.startActivity(Intent.createChooser(emailIntent, "Send application info"));
    }
}
