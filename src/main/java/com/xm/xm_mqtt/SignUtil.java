/*
 * Computes a signature as the lowercase hex MD5 of the time, app key and app secret joined
 * together. sign builds the string and md5Hex hashes it.
 */
package com.xm.xm_mqtt;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignUtil {
    /**
     * Returns 32 lowercase hex characters, two per digest byte, or an empty string when MD5 is
     * unavailable. getBytes() uses the platform default charset, so non-ASCII input can hash
     * differently under other charsets.
     */
    private static String md5Hex(String pwdString) {
        try {
            // 获得MD5摘要算法的 MessageDigest 对象
            MessageDigest alg = MessageDigest.getInstance("MD5");
            //使用指定的字节更新摘要
            alg.update(pwdString.getBytes());
            //完成摘要计算
            byte[] digest = alg.digest();
            //将得到的字节数组变成字符串返回
            StringBuffer hexString = new StringBuffer();
            int shaHex = 0;
            for (int i1 = 0; i1 < digest.length; i1++) {
                shaHex = digest[i1];
                // Java bytes are signed; adding 256 maps -1 to 255, which prints as "ff".
                if (shaHex < 0) {
                    shaHex += 256;
                }
                // Pads values below 16, so byte 10 becomes "0a" and every byte takes two
                // characters.
                if (shaHex < 16) {
                    hexString.append("0");
                }
                hexString.append(Integer.toHexString(shaHex));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String sign(String appSecret, String appKey, long time) {
        // The order is time, then appKey, then appSecret, with no separator. For example, 12, "x"
        // and "a" give "12xa".
        String src = time + appKey + appSecret;
        return md5Hex(src);
    }
}
