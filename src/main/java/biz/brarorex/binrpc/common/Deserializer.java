/*
 * Decodes the binary RPC wire format from a byte stream. Each value starts with a one-byte tag
 * ('I', 'D', 'd', 'T', 'F', 'S'/'s', 'V', 'M'), and calls, replies, faults, lists and maps end
 * with 'z'. A single lookahead byte in _peek lets readers test the next tag without consuming it.
 * read() returns that byte first, and readObject pushes a tag back so the typed reader can check
 * it again. Strings are decoded from UTF-8 through reused char and byte buffers, so an instance
 * holds per-stream state and serves one stream at a time.
 */
package biz.brarorex.binrpc.common;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public final class Deserializer {
    private InputStream _is;

    /**
     * One-byte lookahead, where -1 means empty. readInput never returns a negative value, so -1 is
     * free to mark the empty slot.
     */
    private int _peek = -1;

    /**
     * Reused by readLongString to join chunks, and cleared at the start of each long string.
     */
    private StringBuffer _sbuffer = new StringBuffer();
    /**
     * Decoding buffers. readStringChunk replaces both with larger arrays when a chunk holds more
     * characters than they fit, and they stay that size afterwards.
     */
    private char[] _charBuffer = new char[100];
    private byte[] _byteBuffer = new byte[_charBuffer.length];


    public Deserializer(InputStream is) {
        setInputStream(is);
    }


    /**
     * Wraps the stream in a BufferedInputStream unless it already is one. Any lookahead byte from
     * the previous stream is dropped so it cannot be returned as part of the new one.
     */
    public void setInputStream(InputStream is) {
        if (is instanceof BufferedInputStream) {
            this._is = is;
        } else {
            _is = new BufferedInputStream(is);
        }
        _peek = -1;
    }


    /**
     * Expects 'c', version bytes 1 and 0, zero or more 'H' name/value headers, an 'm' method name,
     * then argument values until 'z'. The Hashtable is created only when at least one header is
     * present, so headers stays null otherwise.
     */
    public Call readCall() throws IOException {
        readExpect('c', "call");

        int verMajor = readInput();
        int verMinor = readInput();
        if (verMajor != 1 || verMinor != 0) {
            throw error("Unexpected protocol version: " + verMajor + "." + verMinor);
        }

        Hashtable headers = null;
        if (peek() == 'H') {
            headers = new Hashtable();
            do {
                String name = readHeader();
                Object value = readObject();
                headers.put(name, value);
            } while (peek() == 'H');
        }

        String method = readMethod();

        Vector args = new Vector();
        // Peeking for 'z' leaves the terminator in _peek, where readExpect below consumes it.
        while (peek() != 'z') {
            args.addElement(readObject());
        }

        Call call = new Call(method, args, headers);
        readExpect('z', "end-of-call");
        return call;
    }


    public String readMethod() throws IOException {
        readExpect('m', "method");
        return readShortString(); // 2-bytes size
    }


    public String readHeader() throws IOException {
        readExpect('H', "header");
        return readShortString(); // 2-bytes size
    }


    /**
     * Uses the same 'r', 1, 0 prefix check as readCall. A fault body is followed by the reply's
     * own 'z', so both terminators are consumed before the RPCFault is thrown, which leaves the
     * stream at the start of the next message.
     */
    public Object readReply() throws IOException, RPCFault {
        readExpect('r', "reply");

        int verMajor = readInput();
        int verMinor = readInput();
        if (verMajor != 1 || verMinor != 0) {
            throw error("Unexpected protocol version: " + verMajor + "." + verMinor);
        }

        if (peek() == 'f') {
            RPCFault fault = readFault();
            readExpect('z', "end-of-reply");
            throw fault;
        }

        Object result = readObject();
        readExpect('z', "end-of-reply");
        return result;
    }


    /**
     * Reads key/value object pairs until 'z'. Only the 'code' and 'message' keys are kept; other
     * keys, such as the 'detail' that Serializer writes, are read and dropped. Missing keys leave
     * the empty defaults, and a non-String value under either key raises ClassCastException.
     */
    public RPCFault readFault() throws IOException {
        readExpect('f', "fault");
        String code = "";
        String message = "";
        while (peek() != 'z') {
            Object key = readObject();
            Object value = readObject();
            if (key != null && value != null) {
                if (key.equals("code")) {
                    code = (String) value;
                } else if (key.equals("message")) {
                    message = (String) value;
                }
            }
        }
        readExpect('z', "end-of-fault");
        return new RPCFault(code, message);
    }


    public Vector readList() throws IOException {
        readExpect('V', "list");
        int tag = peek();
        Vector v;

        // An optional list length may precede the elements.
        if (tag == 'l') {
            // Consumes the 'l' tag. parseInt then reads the four-byte length, which is checked
            // only for sign, while elements are still read up to 'z'.
            tag = read();
            int len = parseInt();
            if (len < 0) throw error("list length is negative:" + len);
            v = new Vector();
        } else {
            v = new Vector();
        }

        while (peek() != 'z') {
            v.addElement(readObject());
        }

        readExpect('z', "end-of-list");
        return v;
    }


    public Hashtable readMap() throws IOException {
        readExpect('M', "map");
        Hashtable map = new Hashtable();
        // Keys and values alternate. A repeated key keeps the later value, because Hashtable.put
        // replaces it.
        while (peek() != 'z') {
            Object key = readObject();
            Object value = readObject();
            map.put(key, value);
        }
        readExpect('z', "end-of-map");
        return map;
    }


    /**
     * For strings, lists and maps the tag is pushed back into _peek so readString, readList and
     * readMap can run their own tag check. End of stream shows up as StreamClosedException from
     * readInput, not through the default case.
     */
    public Object readObject() throws IOException {
        int tag = read();
        switch (tag) {
            case 's':
            case 'S':
                _peek = tag;
                return readString();
            case 'I':
                return new Integer(parseInt());
            case 'T':
                return Boolean.TRUE;
            case 'F':
                return Boolean.FALSE;
            case 'D':
                return new Double(parseDouble());
            case 'd':
                return new Date(parseLong());
            case 'V':
                _peek = tag;
                return readList();
            case 'M':
                _peek = tag;
                return readMap();
            // Any other byte, including a stray 'z' where a value was expected, is a protocol
            // error.
            default:
                throw error("Unknown object type: " + tag);
        }
    }


    public int readInt() throws IOException {
        int tag = read();
        if (tag != 'I') throw errorExpected("int", tag);
        return parseInt();
    }


    public double readDouble() throws IOException {
        int tag = read();
        if (tag != 'D') throw errorExpected("double", tag);
        return parseDouble();
    }


    public boolean readBoolean() throws IOException {
        int tag = read();
        if (tag == 'T') return true;
        else if (tag == 'F') return false;
        else throw errorExpected("boolean", tag);
    }


    public Date readDate() throws IOException {
        int tag = read();
        if (tag != 'd') throw errorExpected("date", tag);
        return new Date(parseLong());
    }


    /**
     * An 'S' tag means a single chunk with a two-byte length. For 's' the tag is pushed back,
     * because readLongString reads each chunk's tag itself, starting with this one.
     */
    public String readString() throws IOException {
        int tag = read();

        if (tag == 'S') {
            return readShortString();
        } else if (tag == 's') {
            _peek = tag;
            return readLongString();
        } else {
            throw errorExpected("string", tag);
        }
    }


    /**
     * Assembles four bytes big-endian, so 0x00 0x00 0x01 0x02 gives 258. The first byte goes
     * through read() so any pending lookahead byte is used first, and a top byte of 0x80 or more
     * yields a negative int.
     */
    private int parseInt() throws IOException {
        int b32 = read();
        int b24 = readInput();
        int b16 = readInput();
        int b8 = readInput();

        return (b32 << 24) + (b24 << 16) + (b16 << 8) + b8;
    }


    /**
     * Does the same big-endian assembly over eight bytes in long arithmetic, so shifts up to 56
     * bits do not overflow an int. The result is milliseconds for a Date.
     */
    private long parseLong() throws IOException {
        long b64 = read();
        long b56 = readInput();
        long b48 = readInput();
        long b40 = readInput();
        long b32 = readInput();
        long b24 = readInput();
        long b16 = readInput();
        long b8 = readInput();

        return ((b64 << 56) +
                (b56 << 48) +
                (b48 << 40) +
                (b40 << 32) +
                (b32 << 24) +
                (b24 << 16) +
                (b16 << 8) +
                b8
        );
    }


    /**
     * Rebuilds the IEEE 754 bit pattern that Serializer.writeDouble sends via doubleToLongBits,
     * then converts it back.
     */
    private double parseDouble() throws IOException {
        long b64 = read();
        long b56 = readInput();
        long b48 = readInput();
        long b40 = readInput();
        long b32 = readInput();
        long b24 = readInput();
        long b16 = readInput();
        long b8 = readInput();

        long bits = ((b64 << 56) +
                (b56 << 48) +
                (b48 << 40) +
                (b40 << 32) +
                (b32 << 24) +
                (b24 << 16) +
                (b16 << 8) +
                b8
        );
        return Double.longBitsToDouble(bits);
    }


    /**
     * The two length bytes are high then low, so 0x01 0x00 means 256. The length counts
     * characters, not bytes.
     */
    private String readShortString() throws IOException {
        int len = (readInput() << 8) + readInput();
        readStringChunk(len);
        return new String(_charBuffer, 0, len);
    }


    /**
     * Read in the specified number of utf-8 encoded characters from the input stream.
     * The result is put in _charBuffer.
     *
     * @param expectedChars Number of characters that we expect to write in _charBuffer
     * @throws IOException
     */
    private void readStringChunk(int expectedChars) throws IOException {
        // Adjust charBuffer and byteBuffer to ensure they are big enough to hold the chunk of characters
        if (expectedChars > _charBuffer.length) {
            // Sizing both arrays to the character count is enough for the byte buffer too, since
            // each read below asks for at most one byte per remaining character.
            _charBuffer = new char[expectedChars];
            _byteBuffer = new byte[expectedChars];
        }

        // Actual number of characters written
        int chars = 0;
        while (chars < expectedChars) {
            // Asking for expectedChars - chars bytes never reads past the string, because every
            // remaining character takes at least one byte. When multi-byte characters make readNum
            // bytes decode to fewer characters, the loop reads again.
            int readNum = _is.read(_byteBuffer, 0, expectedChars - chars);
            if (readNum < 0) {
                throw new StreamClosedException("End of input reached. Remote connection closed.");
            }
            for (int i = 0; i < readNum; i++) {
                int ch = _byteBuffer[i] & 0xff;
                if (ch < 128) {
                    _charBuffer[chars++] = (char) ch;
                } else if ((ch & 0xe0) == 0xc0) {
                    int ch1;
                    // A two-byte sequence may be split across reads; the continuation byte then
                    // comes straight from the stream.
                    if (i + 1 < readNum) {
                        ch1 = _byteBuffer[i + 1] & 0xff;
                        i += 1;
                    } else {
                        ch1 = readInput();
                    }

                    _charBuffer[chars++] = (char) (((ch & 0x1f) << 6) + (ch1 & 0x3f));
                } else if ((ch & 0xf0) == 0xe0) {
                    int ch1;
                    int ch2;
                    // Three-byte sequences are handled the same way. A lead byte in the last
                    // position takes both continuation bytes from the stream, and one in the
                    // second-to-last position takes one.
                    if (i + 2 < readNum) {
                        ch1 = _byteBuffer[i + 1] & 0xff;
                        ch2 = _byteBuffer[i + 2] & 0xff;
                        i += 2;
                    } else if (i + 1 < readNum) {
                        ch1 = _byteBuffer[i + 1] & 0xff;
                        ch2 = readInput();
                        i += 1;
                    } else {
                        ch1 = readInput();
                        ch2 = readInput();
                    }

                    _charBuffer[chars++] = (char) (((ch & 0x0f) << 12) + ((ch1 & 0x3f) << 6) + (ch2 & 0x3f));
                } else {
                    // Lead bytes of four-byte sequences and stray continuation bytes end up here.
                    // Serializer writes each surrogate half as its own three-byte unit, and the
                    // branch above decodes those units one at a time.
                    throw error("Bad utf-8 encoding");
                }

            }
        }

    }


    /**
     * Chunks tagged 's' are followed by more, and the first 'S' chunk ends the string. For 70000
     * characters the writer sends 's' 32768, 's' 32768, then 'S' 4464, and all three are joined in
     * _sbuffer.
     */
    private String readLongString() throws IOException {
        _sbuffer.setLength(0);
        int tag;
        do {
            tag = read();
            int len;
            boolean isLastChunk;
            switch (tag) {
                case 'S':
                    isLastChunk = true;
                    len = (readInput() << 8) + readInput();
                    break;
                case 's':
                    isLastChunk = false;
                    len = (readInput() << 8) + readInput();
                    break;
                default:
                    throw errorExpected("string", tag);
            }

            readStringChunk(len);
            _sbuffer.append(_charBuffer, 0, len);

            if (isLastChunk) {
                return _sbuffer.toString();
            }
        } while (true);
    }


    private RPCProtocolException error(String msg) {
        return new RPCProtocolException(msg);
    }

    /**
     * A negative tag stands for end of input in the message.
     */
    private RPCProtocolException errorExpected(String expected, int tag) {
        if (tag < 0)
            return new RPCProtocolException("Expected " + expected + " at end of file");
        else
            return new RPCProtocolException("Expected " + expected + " at " + (char) tag);
    }

    private void readExpect(int expect, String desc) throws IOException {
        int tag = read();
        if (tag != expect) throw errorExpected(desc, tag);
    }


    // wrappers around _is

    private int read() throws IOException {
        // A pending lookahead byte is returned and cleared before the stream is touched.
        if (_peek >= 0) {
            int value = _peek;
            _peek = -1;
            return value;
        }
        return readInput();
    }


    private int peek() throws IOException {
        if (_peek < 0) {
            _peek = readInput();
        }

        return _peek;
    }

    /**
     * End of stream becomes StreamClosedException, an IOException, so callers see a truncated
     * message as an I/O failure rather than as a -1 byte.
     */
    private int readInput() throws IOException {
        int b = _is.read();
        if (b < 0) {
            throw new StreamClosedException("End of input reached. Remote connection closed.");
        }
        return b;
    }


}
