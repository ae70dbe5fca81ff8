package biz.brarorex.encrypt;

class Base64
{
    /** Encodes the data as standard base64 with padding.
     **/
    public static char[] encode(byte[] data)
    {
        // The basic encoder writes no line breaks, so the result is one unbroken run of
        // characters.
        return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
    }

    /** Decodes standard base64 with padding.
     *
     * @throws IllegalArgumentException if the text is not valid base64
     **/
    public static byte[] decode(char[] data)
    {
        // The basic decoder rejects line breaks and any character outside the base64 alphabet.
        return java.util.Base64.getDecoder().decode(new String(data));
    }
}
