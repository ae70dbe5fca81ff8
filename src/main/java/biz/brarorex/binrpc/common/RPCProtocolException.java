/*
 * Unchecked error raised by Deserializer when the bytes break the expected tag layout.
 */
package biz.brarorex.binrpc.common;

public class RPCProtocolException extends RuntimeException {
    public RPCProtocolException(String message) {
        super(message);
    }
}
