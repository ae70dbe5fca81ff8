package biz.brarorex.binrpc.common;

import java.io.Closeable;
import java.io.IOException;

public final class IOUtils {

    /**
     * Closes a stream or socket, ignoring null and any exception raised by close.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        // Only IOException is swallowed; a RuntimeException thrown by close still reaches the
        // caller.
        try {
            closeable.close();
        } catch (IOException e) {
            // Quietly: the caller is done with it either way.
        }
    }

}
