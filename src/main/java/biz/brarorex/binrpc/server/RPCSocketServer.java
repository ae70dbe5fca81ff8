package biz.brarorex.binrpc.server;

import biz.brarorex.binrpc.common.IOUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;

/** This class is to be used as a simple sub-class for initiating an<br />
 * <code>RPCServer</code> on a specified <code>ServerSocket</code>.  See the
 * <code>RPCServer</code> documentation.
 */
public class RPCSocketServer extends RPCServer
{
    // port of service
    private int _port;
    /**
     * Default client idle timeout: 120 * 1000 = 120000 ms.
     */
    private int _socketTimeoutMillis = 120 * 1000;
    private transient ServerSocket _serverSocket = null;
    /**
     * Volatile because stop() clears it on another thread while the accept loop reads it.
     */
    private transient volatile boolean _running = false;
    // the accept thread of the last start
    private transient Thread _thread = null;

    /**
     * Creates a new <code>RPCSocketServer</code> running on a supplied port
     */
    public RPCSocketServer(int port)
    {
        super();
        _port = port;
    }

    /** Gets how long the socket may idle before it quits.
     *  Default is 120 seconds.
     *
     * @return how long a client connection may be idle,
     *  in milliseconds.
     */
    public int getSocketTimeoutMillis()
    {
        return _socketTimeoutMillis;
    }

    /** Sets how long the socket may idle before it quits.
     *
     * @param socketTimeoutMillis how long a client connection may be idle,
     *  in milliseconds.  Set to 0 to disable the timeout.
     */
    public void setSocketTimeoutMillis(int socketTimeoutMillis)
    {
        // Negative values are clamped to 0, which Socket.setSoTimeout treats as no timeout.
        if (socketTimeoutMillis < 0)
        {
            _socketTimeoutMillis = 0;
        }
        else
        {
            _socketTimeoutMillis = socketTimeoutMillis;
        }
    }

    /** Starts the server on a new thread, optionally setting it in
     *  daemon mode.  Daemon mode will allow the server to not interfere
     *  with the JVM shutting down when the JVM attempts to terminate.
     *
     *  If the RPCSocketServer is already running, an
     *  <code>IllegalStateException</code> is thrown.
     **/
    public synchronized void start(boolean daemon) throws IOException
    {
        // Attempt to start the server.
        if (_running)
        {
            throw new IllegalStateException("Server is already running.");
        }
        // Wait for the accept thread of an earlier start to close its socket.
        if (_thread != null)
        {
            try
            {
                // Blocks until the previous accept thread has left its loop and nulled
                // _serverSocket. The open loop below depends on that field being null.
                _thread.join();
            }
            catch (InterruptedException ie)
            {
                throw new InterruptedIOException("Interrupted while the server stops.");
            }
        }
        // Open the server socket. Wait briefly for the socket to open.
        int retries = 5;
        // Up to six attempts with 100 ms pauses, about 500 ms in all, before the last IOException
        // is thrown. _running is still false then, so start may be retried.
        int tries = 0;
        while (_serverSocket == null)
        {
            try
            {
                _serverSocket = new ServerSocket(_port);
            }
            catch (IOException ioe)
            {
                if (tries >= retries)
                {
                    throw ioe;
                }
                // It never matters if a sleep is interrupted.
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException ie)
                {
                }
                tries++;
            }
        }

        // Create new thread for the server.
        _running = true;
        // The thread reads _serverSocket and _running through the outer instance.
        final Thread t = new Thread(new Runnable()
        {
            /* (non-Javadoc)
             * @see java.lang.Runnable#run()
             */
            public void run()
            {
                // Run until flag is changed.
                while (_running)
                {
                    // Accept an incoming socket request.
                    Socket clientSocket = null;
                    try
                    {
                        // stop() closes the server socket, which makes accept throw. The catch
                        // below absorbs that, and the loop test then sees _running false.
                        clientSocket = _serverSocket.accept();
                        // The timeout applies to each read, so a client idle longer than this ends
                        // its ClientHandler. TCP_NODELAY sends small replies without delay.
                        clientSocket.setSoTimeout(_socketTimeoutMillis);
                        clientSocket.setTcpNoDelay(true);
                        // Process bin-rpc events on separate thread.
                        ClientHandler handler = new ClientHandler(RPCSocketServer.this, clientSocket);
                        handler.start();
                    }
                    catch (Throwable t)
                    {
                        // A failure on one connection closes only that client socket, and
                        // accepting continues.
                        IOUtils.closeQuietly(clientSocket);
                    }
                }

                // Made it this far, close the socket.
                IOUtils.closeQuietly(_serverSocket);
                // Clearing the field lets a later start() open a new socket.
                _serverSocket = null;
            }
        }, "Bin-RPC server port: " + _port);
        // Threads inherit daemon status from their creator, so ClientHandler threads started by
        // this thread share the setting.
        t.setDaemon(daemon);
        t.start();
        _thread = t;
    }

    /** Stops the server gracefully.
     **/
    public synchronized void stop()
    {
        // The flag is cleared before closing, so the accept that wakes with an exception ends the
        // loop instead of accepting again.
        _running = false;
        IOUtils.closeQuietly(_serverSocket);
    }

    /**
     * A client handler for a single socket.
     */
    private static class ClientHandler extends Thread
    {
        // The server that executes the incoming calls.
        private final RPCSocketServer _server;
        // A client socket represents an incoming connection.
        private Socket _socket;

        /**
         * Creates a new client for a single <code>Socket</code>.
         * @param clientSocket the <code>Socket</code> to handle.
         */
        public ClientHandler(RPCSocketServer server, Socket clientSocket)
        {
            super();
            _server = server;
            // The hash code tells apart threads for the same remote address.
            setName("Bin-RPC: " + clientSocket.getInetAddress() + "@" + this.hashCode());
            _socket = clientSocket;
        }

        /**
         * Start execution in thread.  Can be stopped by an uncaught
         * exception closing the stream.
         */
        public void run()
        {
            try
            {
                RequestContext ctx = new RequestContext(_socket.getInetAddress());
                // Returns only by exception, including read timeouts. In every case the socket is
                // closed in finally.
                _server.executeForever(ctx, _socket.getInputStream(), _socket.getOutputStream());
            }
            catch (IOException ioe)
            {
            }
            catch (Throwable t)
            {
            }
            finally
            {
                IOUtils.closeQuietly(_socket);
            }
        }
    }
}
