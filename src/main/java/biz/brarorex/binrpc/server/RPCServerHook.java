package biz.brarorex.binrpc.server;

import biz.brarorex.binrpc.common.Call;
import biz.brarorex.binrpc.common.RPCFault;

/** This is an interface that can be registered with an
 * RPC server that will allow additional behavior to be
 * executed before invoking the RPC call, after invoking the call,
 * and when a fault occurs.
 * 
 * Each method is supplied a RequestContext, which makes
 * additional information about the request available.
 * 
 * These methods are called on the thread handling the request,
 * so slow work done here will hold up that request.
 */
public interface RPCServerHook
{
    /** This method is called by the server
     *  before the call is dispatched to the handler, at which time
     *  a fault can be thrown that will be sent back to the caller.
     *
     *  Other runtime exceptions will not be trapped
     *  and will effectively propagate.
     *
     * @param ctx The <code>RequestContext</code> for this call.
     * @param call The call that is about to be invoked.
     * @throws RPCFault A fault that is to be thrown in an
     * orderly fashion back to the caller.
     */
    public void preExecute(RequestContext ctx, Call call) throws RPCFault;

    /** This method is called by the server
     *  after the call has been invoked on the handler and
     *  the reply has been written.
     *
     * @param ctx The <code>RequestContext</code> for this call.
     * @param call The call that has been invoked.
     * @param result The result of the call on the handler.
     */
    public void postExecute(RequestContext ctx, Call call, Object result);

    /** Called by the server when a fault was raised by
     *  the handler or by <code>preExecute</code>, before the
     *  fault is sent back to the caller.
     *
     * @param ctx The <code>RequestContext</code> for this call.
     * @param call The call that was about to be invoked.
     * @param fault The <code>RPCFault</code> that was generated.
     */
    public void fault(RequestContext ctx, Call call, RPCFault fault);
}
