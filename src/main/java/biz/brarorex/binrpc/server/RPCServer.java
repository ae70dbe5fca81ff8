package biz.brarorex.binrpc.server;

import biz.brarorex.binrpc.common.Call;
import biz.brarorex.binrpc.common.Deserializer;
import biz.brarorex.binrpc.common.RPCFault;
import biz.brarorex.binrpc.common.Serializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** An RPC server that can be used to handle any number of
 * connections between two arbitrary streams. 
 *
 * <p>The class is extended by <code>RPCSocketServer</code> to provide
 * servers suitable for network based RPC servers.</p>
 * 
 * <p>This class can be directly instantiated and used.  Each instance
 * has its own set of handlers.</p>
 * 
 * <p>An <code>RPCServerHook</code> can be set to run additional behavior
 * before and after each call and when a fault occurs.</p>
 **/
public class RPCServer
{
    // Object that receives dispatches.
    private Dispatcher _dispatcher = new Dispatcher();
    // Server hook
    private RPCServerHook _hook;

    /** Creates a new <code>RPCServer</code>.
     */
    public RPCServer()
    {
    }

    /** Adds an RPC handler.
     * @param alias name of the alias to refer to this handler by
     * @param handler an instance of the object that will handle this
     */
    public void addHandler(String alias, Object handler)
    {
        _dispatcher.addHandler(alias, handler);
    }

    /** Sets a hook that the server will call out to
     *  before and after executing a call, and on faults.
     **/
    public void setHook(RPCServerHook hook)
    {
        // Passing null removes the hook, and all hook calls are then skipped.
        _hook = hook;
    }

    /** Repeatedly handles calls on the specified input and
     *  output streams. To stop this server, an exception must
     *  be thrown.
     *
     * @param in The stream from which to read the
     * serialized RPC request.
     * @param out The stream to which the
     * serialized RPC reply will be written.
     */
    public void executeForever(RequestContext ctx, InputStream in, OutputStream out) throws IOException
    {
        // The pair is created once and reused for every call on these streams. The loop has no
        // exit and ends only when executeOnce throws.
        Deserializer deserializer = new Deserializer(in);
        Serializer serializer = new Serializer(out);
        do
        {
            executeOnce(ctx, serializer, deserializer);
        }
        while (true);
    }

    /** Executes an individual RPC request and serializes the
     *  results to the serializer.
     **/
    public void executeOnce(RequestContext ctx, Serializer serializer, Deserializer deserializer) throws IOException
    {
        // Parse the incoming call from the deserializer.
        Call call = deserializer.readCall();

        // readCall sits outside the try, so a failure while reading gets no fault reply and
        // reaches the caller.
        try
        {
            // Let the hook run before the call.
            if (_hook != null)
            {
                _hook.preExecute(ctx, call);
            }

            // Dispatch the call and serialize the results.
            Object result = _dispatcher.execute(call.getMethod(), call.getArgs());
            // The reply is written and flushed before postExecute, so the hook cannot change what
            // the caller receives. Only RPCFault is caught: any other exception ends the call
            // without a reply.
            serializer.writeReply(result);
            serializer.flush();

            // Hook us after.
            if (_hook != null)
            {
                _hook.postExecute(ctx, call, result);
            }
        }
        catch (RPCFault fault)
        {
            // If the hook throws here, the fault reply is never written.
            if (_hook != null)
            {
                _hook.fault(ctx, call, fault);
            }

            // Send the fault back to the caller.
            serializer.writeFaultReply(fault);
            serializer.flush();
        }
    }
}
