/*
 * Round-trip checks of AES.encrypt and AES.decrypt with a 16-byte key. The same key gives the
 * plaintext back. Another key passes if it either throws BadPaddingException or returns bytes
 * unlike the plaintext.
 */
package cn.cw.app.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** decrypt gives back what encrypt took. */
public class AESTest {
    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
    private static final byte[] TEXT = "{\"ssid\":\"Home\",\"pwd\":\"secret\"}".getBytes(StandardCharsets.UTF_8);

    @Test
    public void decryptGivesBackWhatEncryptTook() throws Exception {
        assertArrayEquals(TEXT, AES.decrypt(AES.encrypt(TEXT, KEY), KEY));
    }

    @Test
    public void wrongKeyDoesNotGiveTheTextBack() throws Exception {
        byte[] sealed = AES.encrypt(TEXT, KEY);
        byte[] opened;
        try {
            opened = AES.decrypt(sealed, "fedcba9876543210".getBytes(StandardCharsets.UTF_8));
        } catch (javax.crypto.BadPaddingException e) {
            return;
        }
        assertFalse(Arrays.equals(TEXT, opened));
    }
}
