/*
 * Builds a key for one session and device pair: a fixed salt, the session ID and the device ID are
 * joined with '^', UTF-8 encoded and passed to MD5.calcMD5. encrypt and decrypt use that key with
 * the padded XOR chaining in EncryptionUtils and carry the ciphertext as Base64 text, so decrypt
 * restores the text only with the same key.
 */
package biz.brarorex.encrypt;

public final class ExtDeviceEncryptionV1
{
    private static final String SALT = "P(94u=+Akp";

    public static byte[] generateKey(String sessionID, String deviceID)
    {
        StringBuffer sb = new StringBuffer(SALT.length() + sessionID.length() + deviceID.length() + 2);
        sb.append(SALT);
        sb.append('^');
        sb.append(sessionID);
        sb.append('^');
        sb.append(deviceID);
        byte[] bytes = EncryptionUtils.convertToUTF8(sb.toString());
        return MD5.calcMD5(bytes);
    }

    public static String encrypt(byte[] key, String data)
    {
        byte[] utf8 = EncryptionUtils.convertToUTF8(data);
        // Between 5 and 20 random waste bytes are put in front, so equal input gives ciphertexts
        // of varying length on each call.
        byte[] encrypted = EncryptionUtils.encryptWithPadding(key, utf8, 5, 20);
        return new String(Base64.encode(encrypted));
    }

    public static String decrypt(byte[] key, String data)
    {
        byte[] encrypted = Base64.decode(data.toCharArray());
        byte[] decrypted = EncryptionUtils.decryptWithPadding(key, encrypted);
        return EncryptionUtils.convertFromUTF8(decrypted);
    }

    /**
     * Default constructor.  Prevents construction by outside
     * classes.
     *
     */
    private ExtDeviceEncryptionV1()
    {
        super();
    }
}
