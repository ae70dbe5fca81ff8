package biz.brarorex.binrpc.server;

import java.net.InetAddress;

/** RequestContext stores contextual information about the
 *  RPC method call request.  An instance of this class is
 *  passed to the RPCServerHook interface calls, but not to 
 *  RPCHandler.
 * 
 * At this point, the RequestContext only has information
 * about the IP address of the requester.  If more information
 * were ever needed, it could easily be added here.  For the
 * moment, only remoteAddress is supported.
 */
public class RequestContext
{
    /**
     * Set once in the constructor with no setter. One instance is created per client connection
     * and shared by every call on it.
     */
    private InetAddress _remoteAddress;

    /**
     * Single constructor for this bean.
     *
     * @param remoteAddress the address of the requester
     */
    public RequestContext(InetAddress remoteAddress)
    {
        _remoteAddress = remoteAddress;
    }

    /**
     * Returns the address of the requester.
     *
     * @return the address of the requester.
     */
    public final InetAddress getRemoteAddress()
    {
        return _remoteAddress;
    }
}
