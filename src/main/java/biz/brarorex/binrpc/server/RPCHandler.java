package biz.brarorex.binrpc.server;

import biz.brarorex.binrpc.common.RPCFault;

import java.util.Vector;

/** The interface that must be implemented by any class
 *  that wishes to be registered as an RPC handler by the
 *  <code>RPCServer</code> and its family.
 */
public interface RPCHandler
{
    /** Executes a named method with the given parameters and returns
     * a result.
     * 
     * @param methodName The name of the method that is to be invoked on the exposed object.
     * @param parameters The parameters that will be supplied to the method as arguments.
     * @return The result of the RPC call.
     */
    Object execute(String methodName, Vector parameters) throws RPCFault;
}
