/*
 * Computes the MD5 digest of a string and returns it as lowercase hex, either the full 32
 * characters or the middle 16. Both methods share the same byte-to-hex loop and return null if MD5
 * is not available.
 */
package com.jalvivia.linaction.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要工具
 */
public class MD5Utils {
    /**
     * 传入一个明文字符串，返回其MD5值（32位十六进制）的中间16位
     */
    public static String getMD5Value(String plainText) {
        try {
            //确定计算方法
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII text can hash differently
            // where defaults differ; a null plainText throws NullPointerException.
            md5.update(plainText.getBytes());
            StringBuffer buffer = new StringBuffer();
            //摘要结果计算得到
            byte[] result = md5.digest();
            for (int i = 0; i < result.length; i++) {
                //每一个byte值跟0xff，得到一个0~255的int数值
                int number = result[i] & 0xff;
                // Integer.toHexString drops leading zeros, so without this padding 10 would become
                // just "a"; padding turns it into "0a" and keeps every byte at two characters.
                if (number < 16) {
                    //补齐前导0
                    buffer.append("0");
                }
                //把数字变成十六进制的表达式
                buffer.append(Integer.toHexString(number));
            }
            // Keeps hex characters 8 to 23 of the 32, which are digest bytes 4 to 11.
            return buffer.toString().substring(8, 24);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getMD5Value32(String plainText) {
        try {
            //确定计算方法
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(plainText.getBytes());
            StringBuffer buffer = new StringBuffer();
            //摘要结果计算得到
            byte[] result = md5.digest();
            for (int i = 0; i < result.length; i++) {
                //每一个byte值跟0xff，得到一个0~255的int数值
                int number = result[i] & 0xff;
                if (number < 16) {
                    //补齐前导0
                    buffer.append("0");
                }
                //把数字变成十六进制的表达式
                buffer.append(Integer.toHexString(number));
            }
            // Full 32-character form, e.g. 16 digest bytes times 2 hex characters each.
            return buffer.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }
}
