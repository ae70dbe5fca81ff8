/*
 * Exercises RPCServer dispatch without sockets. The call helper serializes a request into bytes
 * and passes it to executeOnce together with a Serializer over a reply buffer. It then reads the
 * reply, which either returns the result or throws the RPCFault the server wrote. The tests cover
 * reflective calls on a plain object, an RPCHandler that receives the bare method name, the fault
 * code for each kind of bad call, and an RPCServerHook that can refuse calls and sees headers,
 * results and faults. JUnit builds a new instance for every test, so each test starts with a fresh
 * server and a fresh Plain.
 */
package biz.brarorex.binrpc.server;

import biz.brarorex.binrpc.common.Call;
import biz.brarorex.binrpc.common.Deserializer;
import biz.brarorex.binrpc.common.RPCFault;
import biz.brarorex.binrpc.common.Serializer;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

public class RPCServerTest
{
    /** A plain handler object, exposed through a MethodInvoker. */
    public static class Plain
    {
        /**
         * describe sets this flag, so hookCanRefuseACall can check that the handler was never
         * reached.
         */
        public boolean _called;

        public String describe(int i, double d, boolean b, String s)
        {
            _called = true;
            // With DESCRIBE_ARGS of 3, 1.5, true and "s", this returns "s:3:1.5:true".
            return s + ":" + i + ":" + d + ":" + b;
        }

        /**
         * Calling this void method is expected to come back as an ERROR fault rather than a null
         * result.
         */
        public void nothing()
        {
        }

        public String crash(String message)
        {
            // The message of this exception reaches the caller as the fault message, under the
            // code ERROR.
            throw new IllegalStateException(message);
        }

        public String refuse() throws RPCFault
        {
            // An RPCFault thrown by a handler reaches the caller with its own code and message,
            // not ERROR.
            throw new RPCFault("DENIED", "not allowed");
        }
    }

    /** A hook that records what the server tells it. */
    static class RecordingHook implements RPCServerHook
    {
        /**
         * When this is set, preExecute throws it and so refuses the call.
         */
        RPCFault _refuse;
        Hashtable _headers;
        Object _result;
        RPCFault _fault;

        public void preExecute(RequestContext ctx, Call call) throws RPCFault
        {
            // The headers are recorded before the refusal check, so they are captured even for
            // refused calls.
            _headers = call.getHeaders();
            if (_refuse != null)
            {
                throw _refuse;
            }
        }

        public void postExecute(RequestContext ctx, Call call, Object result)
        {
            // This is only set for a call that ran, which lets hookCanRefuseACall assert it stays
            // null.
            _result = result;
        }

        public void fault(RequestContext ctx, Call call, RPCFault fault)
        {
            // This records the fault the server reports, which hookCanRefuseACall compares by
            // identity with the one it threw.
            _fault = fault;
        }
    }

    /**
     * Integer, Double and Boolean values must be matched to describe's int, double and boolean
     * parameters.
     */
    private static final Object[] DESCRIBE_ARGS = {new Integer(3), new Double(1.5), Boolean.TRUE, "s"};

    private final RPCServer _server = new RPCServer();
    private final Plain _plain = new Plain();

    public RPCServerTest()
    {
        // The handler is registered in the constructor, which runs once per test because every
        // test gets a new instance.
        _server.addHandler("plain", _plain);
    }

    /** Serializes a call, lets the server execute it and reads back the reply. */
    private Object call(String method, Object[] args, Hashtable headers) throws IOException, RPCFault
    {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        Serializer callSerializer = new Serializer(request);
        callSerializer.call(method, args, headers);
        callSerializer.flush();

        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        // The reply Serializer receives whatever the server writes for this single request, either
        // a result or a fault.
        _server.executeOnce(new RequestContext(null), new Serializer(reply),
                new Deserializer(new ByteArrayInputStream(request.toByteArray())));
        // If the server wrote a fault, readReply throws it as an RPCFault, and faultOf relies on
        // that.
        return new Deserializer(new ByteArrayInputStream(reply.toByteArray())).readReply();
    }

    private Object call(String method, Object[] args) throws IOException, RPCFault
    {
        return call(method, args, null);
    }

    private RPCFault faultOf(String method, Object[] args) throws IOException
    {
        try
        {
            Object result = call(method, args);
            fail(method + " returned " + result);
            // This line is never reached because fail throws, but the compiler still needs a
            // return here.
            return null;
        }
        catch (RPCFault fault)
        {
            return fault;
        }
    }

    @Test
    public void plainObjectMethodIsCalledWithPrimitiveArguments() throws Exception
    {
        // The primitive parameters must be filled from the boxed wire values and the result sent
        // back.
        assertEquals("s:3:1.5:true", call("plain.describe", DESCRIBE_ARGS));
    }

    @Test
    public void handlerGetsMethodNameWithoutAlias() throws Exception
    {
        final Object[] seen = new Object[2];
        // A handler that implements RPCHandler gets the method name and the argument Vector
        // directly, with no reflection.
        _server.addHandler("direct", new RPCHandler()
        {
            public Object execute(String methodName, Vector parameters)
            {
                seen[0] = methodName;
                seen[1] = parameters;
                return "done";
            }
        });
        Object[] args = {"a", new Integer(1)};
        assertEquals("done", call("direct.run", args));
        // The "direct." alias is stripped, so the handler sees only "run".
        assertEquals("run", seen[0]);
        assertEquals(new Vector(Arrays.asList(args)), seen[1]);
    }

    @Test
    public void faultsComeBackToTheCaller() throws Exception
    {
        // A name without an alias part gives a PROTOCOL fault, while the names that follow give
        // UNKNOWN_METHOD.
        assertEquals("PROTOCOL", faultOf("describe", new Object[0]).getCode());
        assertEquals("UNKNOWN_METHOD", faultOf("nobody.describe", new Object[0]).getCode());
        assertEquals("UNKNOWN_METHOD", faultOf("plain.missing", new Object[0]).getCode());
        // Four strings do not match describe's parameter types, and the result is UNKNOWN_METHOD
        // rather than any conversion of "1" to int.
        assertEquals("UNKNOWN_METHOD", faultOf("plain.describe", new Object[] {"1", "2", "3", "4"}).getCode());
        // toString is public on every object, yet calling it through the server yields
        // UNKNOWN_METHOD.
        assertEquals("UNKNOWN_METHOD", faultOf("plain.toString", new Object[0]).getCode());
        assertEquals("ERROR", faultOf("plain.nothing", new Object[0]).getCode());
        RPCFault thrown = faultOf("plain.crash", new Object[] {"broken"});
        assertEquals("ERROR", thrown.getCode());
        assertEquals("broken", thrown.getMessage());
        RPCFault own = faultOf("plain.refuse", new Object[0]);
        assertEquals("DENIED", own.getCode());
        assertEquals("not allowed", own.getMessage());
    }

    @Test
    public void hookCanRefuseACall() throws Exception
    {
        RecordingHook hook = new RecordingHook();
        hook._refuse = new RPCFault("AUTH", "who are you");
        _server.setHook(hook);
        // DESCRIBE_ARGS form a valid call, so the hook's refusal is the only reason this can
        // fault.
        RPCFault fault = faultOf("plain.describe", DESCRIBE_ARGS);
        assertEquals("AUTH", fault.getCode());
        // The same fault object the hook threw is passed to the hook's fault method.
        assertSame(hook._refuse, hook._fault);
        // A refused call must not reach the handler or produce a result.
        assertFalse(_plain._called);
        assertNull(hook._result);
    }

    @Test
    public void hookSeesHeadersAndResult() throws Exception
    {
        RecordingHook hook = new RecordingHook();
        _server.setHook(hook);
        Hashtable headers = new Hashtable();
        headers.put("user", "alice");
        Object result = call("plain.describe", DESCRIBE_ARGS, headers);
        // The headers sent with the call reach preExecute, and the returned value reaches
        // postExecute.
        assertEquals(headers, hook._headers);
        assertEquals(result, hook._result);
        // A successful call must not be reported to the hook's fault method.
        assertNull(hook._fault);
    }
}
