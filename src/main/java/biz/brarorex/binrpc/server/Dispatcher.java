package biz.brarorex.binrpc.server;

import biz.brarorex.binrpc.common.RPCFault;

import java.util.Hashtable;
import java.util.Vector;

/** This class is an <code>RPCHandler</code> that dispatches
 *  invocations of any number of other <code>RPCHandler</code>
 *  objects. Incoming method names have the format of
 *  <code>[handler name].[method name]</code>. The method name
 *  is used to locate a handler object that has been added
 *  to the dispatcher.  The method name is then stripped of
 *  it's handler name and delegated to the handler object.
 *  If the handler name cannot be matched to an handler
 *  object, an error is generated.
 */
public class Dispatcher implements RPCHandler
{
    // Map of registered handlers.
    private Hashtable _handlers = new Hashtable();

    /** Adds a new handler object to the dispatcher. 
     *
     * @param name The name of this handler. This is what
     * the caller uses to refer to the object.
     * @param handler The handler object.  The object is
     * wrapped in a <code>MethodInvoker</code>
     * if it is not an <code>RPCHandler</code>.
     **/
    public void addHandler(String name, Object handler)
    {
        if ((name == null) || (handler == null))
        {
            throw new IllegalArgumentException("name or handler cannot be null");
        }
        // RPCHandler instances receive the stripped method name directly; any other object is
        // reached by reflection. Re-adding a name replaces the earlier handler.
        if (handler instanceof RPCHandler)
        {
            _handlers.put(name, handler);
        }
        else
        {
            _handlers.put(name, new MethodInvoker(handler));
        }
    }

    /** Handles the call.
     **/
    /* (non-Javadoc)
     * @see biz.brarorex.binrpc.server.RPCHandler#execute(java.lang.String, java.util.Vector)
     */
    public Object execute(String methodName, Vector args) throws RPCFault
    {
        // Splits at the last dot, so "a.b.c" goes to handler "a.b" with method "c"; handler
        // aliases may therefore contain dots.
        int n = methodName.lastIndexOf('.');
        // n < 1 rejects both a name with no dot (-1) and an empty handler part such as ".foo". A
        // trailing dot passes and leaves an empty method name.
        if (n < 1)
        {
            throw new RPCFault("PROTOCOL", "Method name must be in the format of [object].[methodname]");
        }

        String objAlias = methodName.substring(0, n);
        methodName = methodName.substring(n + 1);

        RPCHandler handler = (RPCHandler) _handlers.get(objAlias);
        if (handler == null)
        {
            throw new RPCFault("UNKNOWN_METHOD", "No object named: " + objAlias);
        }

        return handler.execute(methodName, args);
    }
}
