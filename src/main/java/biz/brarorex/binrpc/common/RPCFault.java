/*
 * Checked exception carrying a fault code and a message, as decoded by Deserializer.readFault or
 * sent by Serializer.writeFaultReply; a null code or message becomes an empty string.
 */
package biz.brarorex.binrpc.common;

public final class RPCFault extends Exception {
    private String _code;
    private Throwable _cause;


    public RPCFault(String code, String message) {
        this(code, message, null);
    }


    public RPCFault(String code, String message, Throwable cause) {
        super((message == null) ? "" : message);

        this._code = (code == null) ? "" : code;
        this._cause = cause;
    }

    public String getCode() {
        return this._code;
    }


    public Throwable getCause() {
        return this._cause;
    }


}
