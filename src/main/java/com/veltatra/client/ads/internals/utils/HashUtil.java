/*
 * Turns text into the lowercase hex string of its MD5 digest over UTF-8 bytes.
 */
package com.veltatra.client.ads.internals.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {

    /**
     * Returns the MD5 digest of text as lower-case hex.
     */
    public static String hash(String text) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // Each byte, negative ones included, becomes two hex digits, so a 16-byte digest gives
            // 32 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
