package com.ralnerex.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The access token "id|user|key" and the answer to the bind challenge. */
public class DigestTest {

    private static final String KEY = "00112233445566778899aabbccddeeff01234567";
    private static final String TOKEN = "t42|dTEwMDI|" + KEY;

    @Test
    public void tokenPartsAreTheMiddleAndLastFields() {
        assertEquals("dTEwMDI", Digest.getMiddleToken(TOKEN));
        assertEquals(KEY, Digest.getLastToken(TOKEN));
    }

    @Test
    public void challengeResponseIsHmacSha1OfTheChallengeKeyedByTheTokenKey() throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(ByteUtils.fromHex(KEY.toCharArray()), "HmacSHA1"));
        String expected = ByteUtils.toHex(mac.doFinal("ch4ll\u00e9nge".getBytes("UTF-8")));

        assertEquals(expected, Utilities.getResponseFromChallenge("ch4ll\u00e9nge", TOKEN, "xms-local"));
    }
}
