/*
 * main derives a key from the first two entries of a four-entry vector, encrypts the last two
 * entries into one copy and decrypts them into another, then prints all three for comparison.
 * testUTF8AndBase64 runs a mixed-script string through EncryptionUtils' UTF-8 conversion in both
 * directions and through Base64, checking each round trip.
 */
package biz.brarorex.encrypt;

import java.util.Vector;

class Test
{
    public static void main(String[] args) throws Exception
    {
        Vector argsIn = new Vector();
        argsIn.add("Abc123");
        argsIn.add("12345");
        argsIn.add("testuser");
        argsIn.add("password");

        byte[] key = ExtDeviceEncryptionV1.generateKey((String) argsIn.get(0), (String) argsIn.get(1));
        System.out.println("Key (base64): " + new String(Base64.encode(key)));

        // Copying leaves argsIn as plaintext, so the three printouts show plaintext, ciphertext
        // and decrypted values side by side.
        Vector enc = new Vector(argsIn);
        enc.set(2, ExtDeviceEncryptionV1.encrypt(key, (String) enc.get(2)));
        enc.set(3, ExtDeviceEncryptionV1.encrypt(key, (String) enc.get(3)));

        Vector dec = new Vector(enc);
        dec.set(2, ExtDeviceEncryptionV1.decrypt(key, (String) enc.get(2)));
        dec.set(3, ExtDeviceEncryptionV1.decrypt(key, (String) enc.get(3)));

        System.out.println(argsIn);
        System.out.println(enc);
        System.out.println(dec);

    }

    public static void testUTF8AndBase64(String[] args) throws Exception
    {
        String in =
            "The squick brownd foxP\u0753\u0901\u1067\u9294 jumps over the lazy dog\u3053\u306e\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u4e0a\u306e\u5370\u5237\u306e\u5b9f\u884c\u304c\u8981\u6c42\u3055\u308c\u3066\u3044\u308b\u305f\u3081\u3001\u30a2\u30d7\u30ea\u30b1\u30fc\u30b7\u30e7\u30f3\u3092\u9589\u3058\u308b\u3053\u3068\u304c\u3067\u304d\u307e\u305b\u3093\u3002";
        byte[] utf8 = EncryptionUtils.convertToUTF8(in);
        String out = EncryptionUtils.convertFromUTF8(utf8);
        System.out.println(out);
        System.out.println(out.equals(in) ? "SUCCESS" : "FAIL!");
        String b64enc = new String(Base64.encode(utf8));
        byte[] b64dec = Base64.decode(b64enc.toCharArray());
        System.out.println(b64enc);
        System.out.println(arrayEquals(b64dec, utf8));
    }

    /**
     * Compares two byte arrays element by element.
     */
    public static boolean arrayEquals(byte[] a, byte[] b)
    {
        // The same reference, including two nulls, counts as equal before the null check.
        if (a == b)
        {
            return true;
        }
        if ((a == null) || (b == null))
        {
            return false;
        }
        final int length = a.length;
        if (b.length != length)
        {
            return false;
        }
        for (int i = 0; i < length; i++)
        {
            if (a[i] != b[i])
            {
                return false;
            }
        }
        return true;
    }
}
