package com.xm.sdk;

import java.security.MessageDigest;

/**
 * Login and password-change hash: the MD5 of the text, as lower-case hex.
 */
public class AuthHash {
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("utf-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
