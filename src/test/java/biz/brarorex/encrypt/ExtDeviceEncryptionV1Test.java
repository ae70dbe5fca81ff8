/*
 * Checks ExtDeviceEncryptionV1. The tests pin a 16-byte key derived from two strings and
 * round-trip ASCII and non-ASCII text through base64 output. They also check that the same text
 * encrypts differently each time, and that another key or empty input does not give the text back.
 */
package biz.brarorex.encrypt;

import org.junit.Test;

import java.math.BigInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ExtDeviceEncryptionV1Test
{
    /**
     * One key is shared by every test.
     */
    private static final byte[] KEY = ExtDeviceEncryptionV1.generateKey("Abc123", "12345");

    @Test
    public void keyIsMD5OfSaltSessionAndDevice()
    {
        assertEquals(16, KEY.length);
        // BigInteger(1, KEY) reads the bytes as unsigned, and %032x pads to 32 hex digits so
        // leading zero bytes stay visible. Any change to key generation breaks this fixed value.
        assertEquals("ab7be955b7c0c26e41a9d414f3437260", String.format("%032x", new BigInteger(1, KEY)));
    }

    @Test
    public void encryptThenDecryptGivesTextBack()
    {
        String[] texts = {"password", "p\u00e4ss \u20ac \u65e5\u672c"};
        for (int i = 0; i < texts.length; i++)
        {
            String encrypted = ExtDeviceEncryptionV1.encrypt(KEY, texts[i]);
            // The encrypted text must be standard base64 with at most two '=' padding characters.
            // The encrypted text is also the assertion message.
            assertTrue(encrypted, encrypted.matches("[A-Za-z0-9+/]+={0,2}"));
            assertEquals(texts[i], ExtDeviceEncryptionV1.decrypt(KEY, encrypted));
        }
    }

    @Test
    public void randomPaddingMakesEachEncryptionDiffer()
    {
        // Two encryptions of the same text with the same key must differ.
        assertNotEquals(ExtDeviceEncryptionV1.encrypt(KEY, "same"), ExtDeviceEncryptionV1.encrypt(KEY, "same"));
    }

    @Test
    public void otherKeyOrEmptyDataDoesNotDecrypt()
    {
        String encrypted = ExtDeviceEncryptionV1.encrypt(KEY, "secret text");
        byte[] otherKey = ExtDeviceEncryptionV1.generateKey("Other1", "12345");
        try
        {
            // With another key, decrypt may either throw IllegalArgumentException or return other
            // text, and both outcomes pass.
            assertNotEquals("secret text", ExtDeviceEncryptionV1.decrypt(otherKey, encrypted));
        }
        catch (IllegalArgumentException rejected)
        {
        }
        try
        {
            // An empty string must be rejected with IllegalArgumentException.
            ExtDeviceEncryptionV1.decrypt(KEY, "");
            fail("empty data decrypted");
        }
        catch (IllegalArgumentException expected)
        {
        }
    }
}
