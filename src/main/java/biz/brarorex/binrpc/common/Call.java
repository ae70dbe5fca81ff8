/*
 * Holds one decoded call: its method name, its argument Vector and an optional header table.
 * Deserializer.readCall fills it and passes null headers when the request carried none.
 */
package biz.brarorex.binrpc.common;

import java.util.Hashtable;
import java.util.Vector;

public final class Call {
    private String _method;
    private Vector _args;
    private Hashtable _headers;


    public Call(String method, Vector args, Hashtable headers) {
        this._method = method;
        this._args = args;
        this._headers = headers;
    }


    public String getMethod() {
        return _method;
    }

    public Vector getArgs() {
        return _args;
    }

    public Hashtable getHeaders() {
        return _headers;
    }


    public String toString() {
        StringBuffer sb = new StringBuffer("Call(method=");
        sb.append(_method);
        sb.append(", args=").append(_args);
        // Headers are left out of the text when null, which is the case whenever no 'H' entry came
        // before the method.
        if (_headers != null) {
            sb.append(", headers=").append(_headers);
        }
        sb.append(")");
        return sb.toString();
    }
}
