package biz.brarorex.encrypt;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class MD5
{
    /** Returns the 16-byte MD5 digest of the data.
     **/
    public static byte[] calcMD5(byte[] data)
    {
        try
        {
            // getInstance returns a fresh MessageDigest each call, so concurrent callers share no
            // digest state.
            return MessageDigest.getInstance("MD5").digest(data);
        }
        catch (NoSuchAlgorithmException e)
        {
            // Every Java platform is required to support MD5.
            throw new IllegalStateException(e.getMessage());
        }
    }
}
