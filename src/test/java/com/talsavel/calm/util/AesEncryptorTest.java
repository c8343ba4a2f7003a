/*
 * Confirms that AesEncryptor's output is AES in ECB mode with PKCS5 padding, Base64 encoded. It
 * decrypts that output with javax.crypto, and also encrypts the same text with the JDK and
 * compares the two strings. It further checks that the plain text never reaches the log and that a
 * key of the wrong length gives null.
 */
package com.talsavel.calm.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** The request and share secrets, as the server reads them back with the JDK. */
@RunWith(RobolectricTestRunner.class)
public class AesEncryptorTest {

    /**
     * Sixteen characters, whose UTF-8 bytes make a 128-bit AES key.
     */
    private static final String KEY = "SHARE_SECRET_KEY";

    /**
     * Decodes the Base64, then decrypts using the key's UTF-8 bytes as a raw AES key; the JDK
     * cipher strips the padding.
     */
    private static String jdkDecrypt(String secret, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(secret)), StandardCharsets.UTF_8);
    }

    @Test
    public void secretsDecryptWithTheJdkForEveryPaddingLength() throws Exception {
        // 16, 32 and 48 cipher bytes end in "==", "=" and no padding.
        String[] texts = {"", "1042,97", "{\"uid\":\"1042\",\"n\":1}", "{\"uid\":\"1042\",\"time\":\"2019-03-05 10:00:00\"}", "冥想 7 分钟"};
        // Each text must decrypt back to itself and also match the JDK's own encryption exactly,
        // since ECB uses no IV and always gives the same output for the same input.
        for (String text : texts) {
            String secret = AesEncryptor.encrypt(text, KEY);
            assertEquals(text, jdkDecrypt(secret, KEY));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            assertEquals(text, Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8))), secret);
        }
        // A second 16-character key round-trips as well.
        assertEquals("{}", jdkDecrypt(AesEncryptor.encrypt("{}", "YOUR_SECRET_KEY_"), "YOUR_SECRET_KEY_"));
    }

    @Test
    public void thePlainTextIsNotLogged() {
        AesEncryptor.encrypt("1042,97", KEY);
        // Scans every entry Robolectric's ShadowLog captured during the call.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("1042,97"));
        }
    }

    @Test
    public void keysOtherThan16CharactersAreRefused() {
        // A null key, a 5-character key and a 17-character key all return null instead of
        // throwing.
        assertNull(AesEncryptor.encrypt("1042,97", null));
        assertNull(AesEncryptor.encrypt("1042,97", "short"));
        assertNull(AesEncryptor.encrypt("1042,97", "SHARE_SECRET_KEY_"));
    }
}
