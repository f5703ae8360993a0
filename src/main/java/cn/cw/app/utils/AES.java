package cn.cw.app.utils;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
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
        // The random 16-byte IV comes first, then the cipher text, which PKCS5 padding rounds up
        // to the next multiple of 16 bytes, e.g. 20 bytes in gives 16 + 32 out.
        Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_ALGORITHM);
        // The key must be 16, 24 or 32 bytes, or init() throws.
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, KEY_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
        byte[] iv = cipher.getIV();
        byte[] out = Arrays.copyOf(iv, iv.length + cipher.getOutputSize(message.length));
        cipher.doFinal(message, 0, message.length, out, iv.length);
        return out;
    }

    /**
     * 解密
     * @param message
     * @param key
     * @return
     * @throws Exception
     */
    public static byte[] decrypt(byte[] message, byte[] key) throws Exception {
        // The first 16 bytes are encrypt's IV; the input must be a multiple of 16 bytes, or
        // doFinal() throws.
        Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_ALGORITHM);
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, KEY_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(message, 0, 16));
        return cipher.doFinal(message, 16, message.length - 16);
    }
}
