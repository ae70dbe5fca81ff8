package biz.brarorex.encrypt;

import java.io.ByteArrayOutputStream;
import java.util.Random;

class EncryptionUtils
{
    private static final Random RANDOM = new Random();

    /** Encrypts the data using the specified key and minimum/maximum waste bytes.
     *  This encryption scheme is based on a modified Vernam Cipher.
     * 
     *  Before encryption the data is padded as follows:
     * bytes 0 to (number of waste bytes - 1) are random waste bytes.
     * the data follows the waste bytes.
     * the final byte contains the number of waste bytes.
     *
     * The waste bytes are random bytes that do not impact
     *  on the encryption key at all except to make the
     *  resulting encrypted data look more "random".
     */
    public static byte[] encryptWithPadding(byte[] key, byte[] in, int minRandomBytes, int maxRandomBytes)
    {
        // Both bounds are capped at 100 so the padding length fits in the single signed trailing
        // byte and reads back non-negative.
        if ((maxRandomBytes < 0) || (maxRandomBytes > 100))
        {
            throw new IllegalArgumentException("Max random bytes must be between 0 and 100.");
        }
        if ((minRandomBytes < 0) || (minRandomBytes > 100))
        {
            throw new IllegalArgumentException("Min random bytes must be between 0 and 100.");
        }
        // Max 0 means no padding whatever min is. Otherwise e.g. min 5, max 20 gives 5 +
        // nextRandomInt(16), i.e. 5 to 20. Min above max makes n non-positive, and nextRandomInt
        // throws.
        int ranPaddingLen = (maxRandomBytes <= 0) ? 0 : minRandomBytes + nextRandomInt(maxRandomBytes - minRandomBytes + 1);
        byte[] randPadding = new byte[ranPaddingLen];
        // Layout is [padding][data][padding length]; 3 data bytes with 5 padding bytes give 9
        // bytes.
        byte[] padded = new byte[in.length + ranPaddingLen + 1];
        padded[padded.length - 1] = (byte) ranPaddingLen;
        RANDOM.nextBytes(randPadding);
        System.arraycopy(randPadding, 0, padded, 0, ranPaddingLen);
        System.arraycopy(in, 0, padded, randPadding.length, in.length);
        return encryptWithXOR(padded, key);
    }

    /**
     * Returns a random int between 0 (inclusive) and n (exclusive).
     * @throws IllegalArgumentException if n is not positive
     */
    private static int nextRandomInt(int n)
    {
        if (n <= 0)
        {
            throw new IllegalArgumentException("n must be positive");
        }
        int val;
        do
        {
            // % keeps the sign of nextInt, so negative remainders are redrawn rather than negated.
            val = RANDOM.nextInt() % n;
        }
        while (val < 0);
        return val;
    }

    /** Decrypts the data in using the specified key.  This method is meant to
     *  be used in conjunction with encrypt.
     */
    public static byte[] decryptWithPadding(byte[] key, byte[] in)
    {
        if (in.length == 0)
        {
            throw new IllegalArgumentException("Invalid encrypted data.");
        }
        byte[] decrypted = decryptWithXOR(in, key);

        // Read as a signed byte, so values of 128 and up are negative and rejected. The upper
        // check keeps padding and length byte inside the data.
        int padLen = decrypted[decrypted.length - 1];
        if ((padLen < 0) || (padLen > decrypted.length - 1))
        {
            throw new IllegalArgumentException("Invalid encrypted data.");
        }

        // in and decrypted have equal length, so 9 bytes with padLen 5 leave 3.
        byte[] stripped = new byte[in.length - 1 - padLen];
        System.arraycopy(decrypted, padLen, stripped, 0, stripped.length);
        return stripped;
    }

    /** Encrypts the data using the specified key.  This encryption scheme is based
     *  on a modified Vernam Cipher.
     */
    public static byte[] encryptWithXOR(byte[] in, byte[] key)
    {
        byte[] out = new byte[in.length];
        byte last = 0;
        for (int i = 0; i < in.length; i++)
        {
            // Each byte is also XORed with the previous output byte (0 at first), chaining the
            // whole message. The key must be non-empty or % throws. Example: in {1,2}, key {3}
            // gives {2,3}.
            out[i] = (byte) (in[i] ^ key[i % key.length] ^ last);
            last = out[i];
        }
        return out;
    }

    /** Decrypts the data in using the specified key.  This method is meant to
     *  be used in conjunction with encrypt.
     */
    public static byte[] decryptWithXOR(byte[] in, byte[] key)
    {
        byte[] out = new byte[in.length];
        byte last = 0;
        for (int i = 0; i < in.length; i++)
        {
            out[i] = (byte) (in[i] ^ key[i % key.length] ^ last);
            // Chains on the incoming ciphertext byte, which is what encryptWithXOR chained on.
            // Example: {2,3} with key {3} gives back {1,2}.
            last = in[i];
        }
        return out;
    }

    /** Converts the specified UTF-8 byte array into its equivalent String.
     *  Only 1, 2 and 3 byte sequences are supported.
     **/
    public static String convertFromUTF8(byte[] b)
    {
        StringBuffer sb = new StringBuffer(b.length);
        for (int i = 0; i < b.length; i++)
        {
            // The mask undoes sign extension, so 0xC3 reads as 195, not -61.
            int ch = b[i] & 0xFF;
            if (ch < 128)
            {
                sb.append((char) ch);
            }
            else
            {
                // Check prefix.
                if ((ch & 0xE0) == 0xC0)
                {
                    // 2-byte sequence.
                    if (i + 1 >= b.length)
                    {
                        throw new IllegalArgumentException("Bad utf-8 encoding");
                    }
                    int ch1 = b[i + 1] & 0xFF;
                    // Only the low six bits of a continuation byte are used.
                    sb.append((char) (((ch & 0x1F) << 6) + (ch1 & 0x3F)));
                    i++;
                }
                else if ((ch & 0xF0) == 0xE0)
                {
                    // 3-byte sequence.
                    if (i + 2 >= b.length)
                    {
                        throw new IllegalArgumentException("Bad utf-8 encoding");
                    }
                    int ch1 = b[i + 1] & 0xFF;
                    int ch2 = b[i + 2] & 0xFF;
                    // Example: E3 81 93 gives (3 << 12) + (1 << 6) + 0x13 = 0x3053.
                    sb.append((char) (((ch & 0x0F) << 12) + ((ch1 & 0x3F) << 6) + (ch2 & 0x3F)));
                    i += 2;
                }
                else
                {
                    // Can't handle 4-byte sequences.
                    throw new IllegalArgumentException("Bad utf-8 encoding");
                }
            }
        }

        return sb.toString();
    }

    /** Converts the specified String into its UTF-8 equivalent byte array.
     **/
    public static byte[] convertToUTF8(String s)
    {
        // The capacity is only a hint; the buffer grows when characters need two or three bytes.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char ch = s.charAt(i);

            //
            // Optimized for 1-byte scenario.
            //
            if (ch < 0x0080)
            {
                baos.write(ch);
            }
            else if (ch < 0x0800)
            {
                // Example: 0xE9 becomes C3 A9.
                baos.write(0xC0 + ((ch >> (1 * 6)) & 0x1F));
                baos.write(0x80 + (ch & 0x3F));
            }
            else
            {
                baos.write(0xE0 + ((ch >> (2 * 6)) & 0x0F));
                baos.write(0x80 + ((ch >> (1 * 6)) & 0x3F));
                baos.write(0x80 + (ch & 0x3F));
            }
        }

        return baos.toByteArray();
    }


    /**
     * Default constructor.  Prevents construction by outside
     * classes.
     *
     */
    private EncryptionUtils()
    {
        super();
    }
}
