/*
 * Round-trips values through Serializer and Deserializer over in-memory byte streams, without any
 * socket. The tests send a call that holds every supported value type plus headers, then a normal
 * reply and a fault reply written into one stream. They also feed hand-built malformed inputs and
 * check values the serializer refuses. Each test writes into a ByteArrayOutputStream, flushes, and
 * reads those bytes back.
 */
package biz.brarorex.binrpc.common;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class WireProtocolTest {

    private static Deserializer deserializerOf(byte[] bytes) {
        return new Deserializer(new ByteArrayInputStream(bytes));
    }

    @Test
    public void callWithEveryTypeReadsBackTheSame() throws IOException {
        // Over 0x8000 characters of 1-, 2- and 3-byte characters, so that it goes out in chunks.
        StringBuffer sb = new StringBuffer();
        // The loop adds 4 characters at a time until the length passes 0x8000. 8192 groups make
        // exactly 32768 characters, which still meets the condition, so one more group is added
        // and the string ends at 32772 characters.
        while (sb.length() <= 0x8000) {
            sb.append("ab\u00e9\u20ac");
        }
        String longString = sb.toString();

        Vector list = new Vector();
        list.addElement("x");
        list.addElement(new Integer(7));
        Hashtable map = new Hashtable();
        map.put("k", list);
        map.put("n", Boolean.FALSE);
        Hashtable headers = new Hashtable();
        headers.put("session", "s1");
        headers.put("retry", new Integer(2));

        Object[] array = {"a", new Integer(1)};
        // The arguments cover plain and non-ASCII strings, the long string, Integer, Double,
        // Boolean, Date, Vector, Object[] and a nested Hashtable.
        Object[] args = {"plain", "caf\u00e9 \u00a9", "\u65e5\u672c", longString, new Integer(-123456),
                new Double(-2.5), Boolean.TRUE, new Date(1234567890123L), list, array, map};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Serializer serializer = new Serializer(out);
        serializer.call("obj.method", args, headers);
        // The flush comes before toByteArray so that any bytes the Serializer still holds reach
        // out.
        serializer.flush();

        Call call = deserializerOf(out.toByteArray()).readCall();
        assertEquals("obj.method", call.getMethod());
        // The headers must come back equal, Integer value included.
        assertEquals(headers, call.getHeaders());
        Vector expected = new Vector(Arrays.asList(args));
        // Index 9 is the Object[], which reads back as a Vector, so the expected list holds a
        // Vector with the same elements in that slot.
        expected.set(9, new Vector(Arrays.asList(array)));
        assertEquals(expected, call.getArgs());
    }

    @Test
    public void replyAndFaultReply() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Serializer serializer = new Serializer(out);
        serializer.writeReply("result");
        // Both messages share one stream, and the two readReply calls below take them in the order
        // they were written.
        serializer.writeFaultReply("MY_CODE", "my message");
        serializer.flush();

        Deserializer deserializer = deserializerOf(out.toByteArray());
        assertEquals("result", deserializer.readReply());
        try {
            // On a fault reply, readReply throws RPCFault carrying the written code and message
            // instead of returning a value.
            deserializer.readReply();
            fail("fault expected");
        } catch (RPCFault fault) {
            assertEquals("MY_CODE", fault.getCode());
            assertEquals("my message", fault.getMessage());
        }
    }

    @Test
    public void malformedInputIsRejected() throws IOException {
        try {
            // Three hand-built inputs follow. Per their failure messages, they are a wrong
            // version, an unknown type tag and a truncated call. The first two must raise
            // RPCProtocolException.
            deserializerOf(new byte[] {'c', 2, 0, 'm', 0, 1, 'x', 'z'}).readCall();
            fail("wrong version accepted");
        } catch (RPCProtocolException expected) {
        }
        try {
            deserializerOf(new byte[] {'c', 1, 0, 'm', 0, 1, 'x', 'Q', 'z'}).readCall();
            fail("unknown type tag accepted");
        } catch (RPCProtocolException expected) {
        }
        try {
            // Input that ends early raises StreamClosedException, which is a different type from
            // the protocol errors above.
            deserializerOf(new byte[] {'c', 1, 0, 'm', 0, 3, 'x'}).readCall();
            fail("truncated call accepted");
        } catch (StreamClosedException expected) {
        }
    }

    @Test
    public void unsupportedValuesAreNotWritten() throws IOException {
        Serializer serializer = new Serializer(new ByteArrayOutputStream());
        // Null and Long must both be refused with IllegalArgumentException. fail inside the try
        // throws an AssertionError, which the catch does not swallow.
        Object[] values = {null, new Long(1)};
        for (int i = 0; i < values.length; i++) {
            try {
                serializer.writeObject(values[i]);
                fail("written: " + values[i]);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
