/*
 * IOException thrown by Deserializer when the stream ends in the middle of a message.
 */
package biz.brarorex.binrpc.common;

import java.io.IOException;

public class StreamClosedException extends IOException {
    public StreamClosedException(String message) {
        super(message);
    }
}
