package cn.cw.app.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密/解密工具类
 */
public class AES {
    private static final String DEFAULT_CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final String KEY_ALGORITHM = "AES";

    /**
     * 加密
     * @param message
     * @param key
     * @return
     * @throws Exception
     */
    public static byte[] encrypt(byte[] message, byte[] key) throws Exception {
        // PKCS5 padding rounds the output up to the next multiple of 16 bytes, e.g. 20 bytes in
        // gives 32 out.
        Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_ALGORITHM);
        // The key must be 16, 24 or 32 bytes, or init() throws.
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, KEY_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
        return cipher.doFinal(message);
    }

    /**
     * 解密
     * @param message
     * @param key
     * @return
     * @throws Exception
     */
    public static byte[] decrypt(byte[] message, byte[] key) throws Exception {
        // The input must be a multiple of 16 bytes, or doFinal() throws.
        Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_ALGORITHM);
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, KEY_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
        return cipher.doFinal(message);
    }
}
