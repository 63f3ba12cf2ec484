/*
 * Holds one AES key derived from a passphrase. The MD5 digest of the passphrase is 16 bytes, so it
 * serves as an AES-128 key for a pair of ECB/PKCS7 ciphers that the constructor builds once and
 * that encrypt and decrypt then reuse. A failure in either direction is logged through
 * XMBleManager and returned as null instead of being thrown.
 */
package com.xm.ble;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CipherHelper {
    private final String charset = "UTF-8";
    private byte[] keyBytes;
    private String password;
    Cipher decryptCipher, encryptCipher;
    private final String algorithm = "AES";
    private final String transformation = "AES/ECB/PKCS7Padding"; //AES加密方式： 加密模式/填充方式

    /**
     * 解码为16进制字符串
     */
    public static String toHexString(byte[] paramArrayOfByte) {
        // Returns null, not an empty string, for null or zero-length input. Each byte is masked to
        // 0..255 and padded to two lowercase digits, so 0x0A gives "0a".
        StringBuilder localStringBuilder = new StringBuilder("");
        if ((paramArrayOfByte == null) || (paramArrayOfByte.length <= 0))
            return null;
        for (int i = 0; i < paramArrayOfByte.length; i++) {
            int j = paramArrayOfByte[i] & 0xFF;
            String str = Integer.toHexString(j);
            if (str.length() < 2)
                localStringBuilder.append(0);
            localStringBuilder.append(str);
        }
        return localStringBuilder.toString();
    }

    public CipherHelper(String pass) {
        // A null passphrase leaves both ciphers and password null, so decrypt then returns null at
        // once.
        if (pass != null) {
            keyBytes = hashKey(pass);
            password = pass;
            // Each direction gets its own cipher object, so encrypt and decrypt share no state.
            // Any exception here is only printed, so construction still succeeds.
            try {
                decryptCipher = Cipher.getInstance(transformation);
                encryptCipher = Cipher.getInstance(transformation);
                SecretKeySpec key1 = new SecretKeySpec(keyBytes, algorithm);
                SecretKeySpec key2 = new SecretKeySpec(keyBytes, algorithm);
                decryptCipher.init(Cipher.DECRYPT_MODE, key1);
                encryptCipher.init(Cipher.ENCRYPT_MODE, key2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private byte[] hashKey(String paramString) {
        return md5(paramString);
    }


    private byte[] md5(String paramString) {
        try {
            MessageDigest localMessageDigest = MessageDigest.getInstance("MD5");
            // getBytes() with no argument uses the platform default charset, not the charset
            // field.
            byte[] arrayOfByte = paramString.getBytes();
            return localMessageDigest.digest(arrayOfByte);
        } catch (Exception localException) {
            throw new RuntimeException(localException);
        }
    }

    /**
     * Synchronized, so calls on one shared instance run one at a time. On a bad length or bad
     * padding it logs the input length and returns null.
     */
    public synchronized byte[] decrypt(byte[] data) {
        if (password == null) return null;
        try {
            return decryptCipher.doFinal(data);
        } catch (Exception e1) {
            e1.printStackTrace();
            XMBleManager.getInstance().log(e1.getMessage() + "  fail len:" + data.length);
        }
        return null;
    }

    public byte[] encrypt(byte[] content) {
        try {
            return encryptCipher.doFinal(content);
        } catch (Exception e1) {
            XMBleManager.getInstance().log("data.length:" + content.length);
            e1.printStackTrace();
            return null;
        }

    }

}
