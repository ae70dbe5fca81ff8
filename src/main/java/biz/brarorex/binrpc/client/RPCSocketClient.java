package biz.brarorex.binrpc.client;

import biz.brarorex.binrpc.common.Deserializer;
import biz.brarorex.binrpc.common.IOUtils;
import biz.brarorex.binrpc.common.RPCFault;
import biz.brarorex.binrpc.common.Serializer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

/**
 * One socket is reused across calls while keep-alive is on. Only one request and reply is on that
 * socket at a time, because every use of it runs under this instance's lock.
 */
public class RPCSocketClient {
    private String _host;
    private int _port;
    private int _timeoutMillis;
    private boolean _keepAlive;
    private Socket _socket;

    private InputStream _is;
    private OutputStream _os;
    private Serializer _serializer;
    private Deserializer _deserializer;

    public RPCSocketClient(String host, int port) {
        _host = host;
        _port = port;
        _keepAlive = true;
        _timeoutMillis = 30000; // 30s
    }


    public int getTimeoutMillis() {
        return _timeoutMillis;
    }

    public void setTimeoutMillis(int timeoutMillis) {
        this._timeoutMillis = timeoutMillis;
    }

    public boolean isKeepAlive() {
        return _keepAlive;
    }

    public void setKeepAlive(boolean keepAlive) {
        this._keepAlive = keepAlive;
    }


    /**
     * Synchronized so that two callers cannot interleave their request or reply bytes on the
     * shared socket.
     */
    public synchronized Object execute(String method, Vector args) throws IOException, RPCFault {
        return doExecute(method, args);
    }

    public synchronized Object execute(String method, Object[] args) throws IOException, RPCFault {
        return doExecute(method, args);
    }

    /**
     * The close runs on a daemon thread. That thread waits for the instance lock, so a call in
     * progress finishes before its streams are closed, and the thread never keeps the JVM alive.
     */
    public void close() {
        // Close the socket in the background to ensure
        // there is no blocking when the caller closes.
        Thread t = new Thread(new Runnable() {
            public void run() {
                synchronized (RPCSocketClient.this) {
                    closeAndCleanup();
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }


    private Object doExecute(String method, Object args) throws IOException, RPCFault {
        long startTime = System.currentTimeMillis();

        // Establish a socket connection, if necessary.
        ensureConnected();

        // Write out the RPC Call
        boolean sentRequest = false;
        try {
            sendRequest(method, args);
            sentRequest = true;
        } catch (IOException e) {
            // The retry is only allowed with keep-alive on and at least 500 ms left. With a
            // timeout of 30000, a failure at 29600 ms gives 29600 + 500 >= 30000, so the error is
            // rethrown instead.
            long duration = System.currentTimeMillis() - startTime;

            // Retry sending the request once, over a new socket connection, if keep-alive is on and time remains.
            if (!_keepAlive || duration + 500 >= _timeoutMillis)
                throw e;
            // Drop the old socket first, so that ensureConnected opens a fresh one.
            closeAndCleanup();
            ensureConnected();
            sendRequest(method, args);
            sentRequest = true;
        } finally {
            // A request that was not fully sent may leave partial bytes on the stream, so that
            // connection is discarded.
            if (!sentRequest) {
                closeAndCleanup();
            }
        }

        // If this socket is not configured for keep-alive, make sure to close the socket connection.
        // We close the connection if an exception is thrown in this method block and the caller did
        // not request an explicit "keep alive" behavior.
        boolean closeConnection = !_keepAlive;
        try {
            return _deserializer.readReply();
        } catch (RPCFault rpcFault) {
            throw rpcFault;
        } catch (IOException t) {
            closeConnection = true;
            throw t;
        } catch (RuntimeException t) {
            closeConnection = true;
            throw t;
        } finally {
            if (closeConnection) {
                closeAndCleanup();
            }
        }
    }


    private void sendRequest(String method, Object args) throws IOException {
        if (args == null) {
            throw new IllegalArgumentException("Args cannot be null.");
        } else if (args instanceof Vector) {
            _serializer.call(method, (Vector) args);
        } else if (args instanceof Object[]) {
            _serializer.call(method, (Object[]) args);
        } else {
            throw new IllegalArgumentException(
                    "Invalid type for arguments, must be Vector or Object[]."
            );
        }
        _os.flush();

        // Peek one byte via a mark on the input stream to detect early whether
        // the server closed the connection after the request was sent.
        if (_is.markSupported()) {
            // This read blocks until the server sends the first reply byte, closes, or the socket
            // read timeout expires. Reset puts that byte back so the deserializer still sees the
            // reply tag.
            _is.mark(1);
            int b = _is.read();
            if (b < 0) {
                throw new IOException("Server closed the connection.");
            }
            _is.reset();
        }
    }


    /**
     * A new socket is opened only when none exists. After closeAndCleanup sets _socket to null,
     * the next call reconnects.
     */
    private void ensureConnected() throws IOException {
        long startTime = System.currentTimeMillis();

        // Create a socket connection, if one is not already open.
        // If there is already a socket connection open, continue to use it.
        // It may already be bad, if keepAlive is true, but treat this as an
        // unusual edge case.
        if (_socket == null) {
            // Create a new connection
            _socket = new Socket(_host, _port);

            // We can only measure an approximate timeout, because we will measure when the call returns.
            if (System.currentTimeMillis() > startTime + _timeoutMillis) {
                // The Socket constructor has no connect timeout, so a slow connect is only
                // detected after it returns.
                closeAndCleanup();
                throw new IOException(
                        "Connection time-out after " + _timeoutMillis + " ms"
                );
            }

            // Set the read timeout.
            _socket.setSoTimeout(_timeoutMillis);

            // Retrieve input and output streams and create the serializer objects.
            _is = new BufferedInputStream(_socket.getInputStream());
            // The serializer and deserializer are bound to these streams and are replaced together
            // whenever the socket is.
            _os = new BufferedOutputStream(_socket.getOutputStream());
            _serializer = new Serializer(_os);
            _deserializer = new Deserializer(_is);
        }
    }


    /**
     * All fields are reset to null, so the next ensureConnected builds a complete new set.
     */
    private void closeAndCleanup() {
        IOUtils.closeQuietly(_is);
        IOUtils.closeQuietly(_os);
        IOUtils.closeQuietly(_socket);
        _socket = null;
        _os = null;
        _is = null;
        _serializer = null;
        _deserializer = null;
    }
}
