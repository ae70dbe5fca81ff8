/*
 * Encodes calls, replies, faults and values into the tag-prefixed binary format that Deserializer
 * reads, writing through a buffered stream. A call is 'c', version 1 0, optional 'H' headers, an
 * 'm' method name, each argument, then 'z'. A reply is 'r', 1, 0, one value or a fault, then 'z'.
 * Values recurse through writeObject. Nothing is flushed until flush() is called, so the caller
 * flushes after each message.
 */
package biz.brarorex.binrpc.common;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Serializer {
    private OutputStream _os;


    /**
     * Size of the staging buffer for UTF-8 bytes; writeUTF8 empties it when fewer than three bytes
     * of room remain.
     */
    private static final int BYTE_BUFFER_SIZE = 256;
    private final byte[] _byteBuffer = new byte[BYTE_BUFFER_SIZE];


    public Serializer(OutputStream os) {
        // Wraps the stream unless it is already buffered, so the many single-byte writes below do
        // not each reach the underlying stream.
        if (os instanceof BufferedOutputStream) {
            this._os = os;
        } else {
            _os = new BufferedOutputStream(os);
        }
    }

    public void call(String method, Object[] args) throws IOException {
        call(method, args, null);
    }


    /**
     * A null args array writes a call with no arguments. A null element inside args throws
     * IllegalArgumentException through writeNull, after the earlier bytes of the call have already
     * been written.
     */
    public void call(String method, Object[] args, Hashtable headers) throws IOException {
        _os.write('c');
        _os.write(1);
        _os.write(0);
        writeHeaders(headers);
        writeMethod(method);
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                writeObject(args[i]);
            }
        }
        _os.write('z');
    }


    public void call(String method, Vector args) throws IOException {
        call(method, args, null);
    }


    /**
     * Uses the same layout as the array form, enumerating the Vector in index order.
     */
    public void call(String method, Vector args, Hashtable headers) throws IOException {
        _os.write('c');
        _os.write(1);
        _os.write(0);
        writeHeaders(headers);
        writeMethod(method);
        if (args != null) {
            Enumeration e = args.elements();
            while (e.hasMoreElements()) {
                Object arg = e.nextElement();
                writeObject(arg);
            }
        }
        _os.write('z');
    }

    /**
     * Header keys must be Strings, or the cast throws ClassCastException. The order follows the
     * Hashtable's enumeration, which does not matter to Deserializer since it stores headers in a
     * table.
     */
    private void writeHeaders(Hashtable headers) throws IOException {
        if (headers != null) {
            Enumeration ke = headers.keys();
            while (ke.hasMoreElements()) {
                String key = (String) ke.nextElement();
                Object value = headers.get(key);
                writeHeader(key, value);
            }
        }
    }


    private void writeMethod(String method) throws IOException {
        _os.write('m');

        // The length sent is the character count, which readShortString decodes as that many
        // characters. Only its low 16 bits go out, because write(int) keeps only the low byte of
        // each shift.
        int len = method.length();
        _os.write(len >> 8); // 2-bytes size
        _os.write(len);
        writeUTF8(method, 0, len);
    }


    private void writeHeader(String headerName, Object value) throws IOException {
        _os.write('H');

        int len = headerName.length();
        _os.write(len >> 8); // 2-bytes size
        _os.write(len);
        writeUTF8(headerName, 0, len);
        writeObject(value);
    }


    /**
     * Each reply message carries either a value or a fault, framed by startReply and
     * completeReply.
     */
    public void writeReply(Object result) throws IOException {
        startReply();
        writeObject(result);
        completeReply();
    }


    public void writeFaultReply(String code, String message) throws IOException {
        startReply();
        writeFault(code, message);
        completeReply();
    }


    public void writeFaultReply(RPCFault fault) throws IOException {
        startReply();
        writeFault(fault.getCode(), fault.getMessage());
        completeReply();
    }


    private void startReply() throws IOException {
        _os.write('r');
        _os.write(1);
        _os.write(0);
    }


    private void completeReply() throws IOException {
        _os.write('z');
    }


    /**
     * The fault body is three String key/value pairs ending in 'z', and 'detail' is always empty.
     * A null code or message reaches writeNull and throws.
     */
    private void writeFault(String code, String message) throws IOException {
        _os.write('f');
        writeString("code");
        writeString(code);
        writeString("message");
        writeString(message);
        writeString("detail");
        writeString("");
        _os.write('z');
    }


    /**
     * Entries are written key then value, in the Hashtable's enumeration order, and closed by 'z'.
     */
    private void writeMap(Hashtable value) throws IOException {
        if (value == null) {
            writeNull();
            return;
        }

        _os.write('M');
        Enumeration keys = value.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            writeObject(key);
            writeObject(value.get(key));
        }
        _os.write('z');
    }


    private void writeList(Vector value) throws IOException {
        if (value == null) {
            writeNull();
            return;
        }
        writeListBegin();
        Enumeration e = value.elements();
        while (e.hasMoreElements()) {
            writeObject(e.nextElement());
        }
        writeListEnd();
    }


    /**
     * Object arrays are also sent as 'V' lists, so they decode as Vectors on the other side.
     */
    private void writeList(Object[] value) throws IOException {
        if (value == null) {
            writeNull();
            return;
        }

        writeListBegin();
        for (int i = 0; i < value.length; i++) {
            writeObject(value[i]);
        }
        writeListEnd();
    }


    private void writeListBegin() throws IOException {
        _os.write('V');
    }

    private void writeListEnd() throws IOException {
        _os.write('z');
    }


    /**
     * Supported types are tested in this order. Anything else, such as Long or Float, is rejected
     * with IllegalArgumentException.
     */
    public void writeObject(Object value) throws IOException {
        if (value == null) {
            writeNull();
        } else if (value instanceof String) {
            writeString((String) value);
        } else if (value instanceof Integer) {
            writeInt(((Integer) value).intValue());
        } else if (value instanceof Boolean) {
            writeBoolean(((Boolean) value).booleanValue());
        } else if (value instanceof Date) {
            writeDate((Date) value);
        } else if (value instanceof Double) {
            writeDouble(((Double) value).doubleValue());
        } else if (value instanceof Vector) {
            writeList((Vector) value);
        } else if (value instanceof Object[]) {
            writeList((Object[]) value);
        } else if (value instanceof Hashtable) {
            writeMap((Hashtable) value);
        } else {
            throw new IllegalArgumentException(
                    "Unsupported type: " + value.getClass().getName()
            );
        }
    }


    /**
     * The format has no null tag, so any null value aborts serialization.
     */
    private void writeNull() throws IOException {
        throw new IllegalArgumentException("null values not supported");
    }


    /**
     * Writes four bytes big-endian. OutputStream.write keeps only the low eight bits, so 258
     * becomes 0x00 0x00 0x01 0x02.
     */
    private void writeInt(int value) throws IOException {
        _os.write('I');
        _os.write(value >> 24);
        _os.write(value >> 16);
        _os.write(value >> 8);
        _os.write(value);
    }


    private void writeDouble(double value) throws IOException {
        // The raw bit pattern is sent so Deserializer.parseDouble can restore the value with
        // longBitsToDouble.
        long bits = Double.doubleToLongBits(value);

        _os.write('D');
        _os.write((byte) (bits >> 56));
        _os.write((byte) (bits >> 48));
        _os.write((byte) (bits >> 40));
        _os.write((byte) (bits >> 32));
        _os.write((byte) (bits >> 24));
        _os.write((byte) (bits >> 16));
        _os.write((byte) (bits >> 8));
        _os.write((byte) bits);
    }


    private void writeBoolean(boolean value) throws IOException {
        if (value) _os.write('T');
        else _os.write('F');
    }


    private void writeDate(Date date) throws IOException {
        if (date == null) {
            writeNull();
            return;
        }
        writeDate(date.getTime());
    }

    /**
     * Writes milliseconds since the epoch big-endian over eight bytes; parseLong reads them back
     * into a Date.
     */
    private void writeDate(long time) throws IOException {
        _os.write('d');
        _os.write((byte) (time >> 56));
        _os.write((byte) (time >> 48));
        _os.write((byte) (time >> 40));
        _os.write((byte) (time >> 32));
        _os.write((byte) (time >> 24));
        _os.write((byte) (time >> 16));
        _os.write((byte) (time >> 8));
        _os.write((byte) time);
    }


    public void writeString(String value) throws IOException {
        if (value == null) {
            writeNull();
            return;
        }

        int length = value.length();
        int offset = 0;

        // Strings longer than 0x8000 characters are split into 's' chunks of at most 0x8000,
        // followed by a final 'S' chunk. A chunk that would end on a high surrogate is cut one
        // character shorter so the pair stays together. For 70000 characters this gives 's' 32768,
        // 's' 32768, 'S' 4464.
        while (length > 0x8000) {
            int sublen = 0x8000;
            char tail = value.charAt(offset + sublen - 1);
            if (0xD800 <= tail && tail <= 0xDBFF) {
                sublen--;
            }
            _os.write('s');
            _os.write(sublen >> 8);
            _os.write(sublen);
            writeUTF8(value, offset, sublen);
            length -= sublen;
            offset += sublen;
        }

        // The final chunk holds 0 to 0x8000 characters, so an empty string is just 'S' 0x00 0x00.
        _os.write('S');
        _os.write(length >> 8);
        _os.write(length);

        writeUTF8(value, offset, length);
    }


    /**
     * Encodes each char as one, two or three UTF-8 bytes. Surrogate halves are each encoded as
     * separate three-byte units, which the deserializer's three-byte branch reads back.
     */
    private void writeUTF8(String v, int offset, int length) throws IOException {
        int chunk = 0; // Written bytes for this chunk
        for (int i = 0; i < length; i++) {
            char ch = v.charAt(i + offset);
            if (ch < 0x80) {
                _byteBuffer[chunk++] = (byte) (ch);
            } else if (ch < 0x800) {
                _byteBuffer[chunk++] = (byte) (0xc0 + ((ch >> 6) & 0x1f));
                _byteBuffer[chunk++] = (byte) (0x80 + (ch & 0x3f));
            } else {
                _byteBuffer[chunk++] = (byte) (0xe0 + ((ch >> 12) & 0xf));
                _byteBuffer[chunk++] = (byte) (0x80 + ((ch >> 6) & 0x3f));
                _byteBuffer[chunk++] = (byte) (0x80 + ((ch) & 0x3f));
            }

            // Write the chunk if it is full.
            // This way the chunk cannot contain more than BYTE_BUFFER_SIZE bytes
            if (chunk + 3 > BYTE_BUFFER_SIZE) {
                // After this check chunk is at most 253, so the next character's up to three bytes
                // always fit in the 256-byte buffer.
                _os.write(_byteBuffer, 0, chunk);
                chunk = 0;
            }
        }

        // Write the chunk if it is not empty.
        if (chunk > 0) {
            _os.write(_byteBuffer, 0, chunk);
        }
    }


    /**
     * Pushes the buffered message out; the other methods only fill the buffer.
     */
    public void flush() throws IOException {
        _os.flush();
    }


}
