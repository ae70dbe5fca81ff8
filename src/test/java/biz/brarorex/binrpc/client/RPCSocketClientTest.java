/*
 * Starts a real RPCSocketServer on a free local port with an "echo" handler and drives it through
 * an RPCSocketClient. The tests cover plain calls, fault replies, calls without keep-alive,
 * reconnecting after a server idle timeout or a client time-out, and restarting and stopping the
 * server. JUnit runs startServer before each test and stopServer after it, so every test gets its
 * own server and client and no connection carries over between tests.
 */
package biz.brarorex.binrpc.client;

import biz.brarorex.binrpc.common.RPCFault;
import biz.brarorex.binrpc.server.RPCSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class RPCSocketClientTest {
    /** The handler that the server exposes as "echo". */
    public static class Echo {
        public String echo(String s) {
            return s;
        }

        public int twice(int i) {
            return 2 * i;
        }
    }

    private int _port;
    private RPCSocketServer _server;
    private RPCSocketClient _client;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the operating system choose a free port. The probe socket is closed at once
        // so the server can bind that same port.
        ServerSocket probe = new ServerSocket(0);
        _port = probe.getLocalPort();
        probe.close();
        _server = new RPCSocketServer(_port);
        _server.addHandler("echo", new Echo());
        // callAfterServerIdleTimeoutReconnects depends on this 200 ms value: its 600 ms sleep is
        // three times as long.
        _server.setSocketTimeoutMillis(200);
        _server.start(true);
        _client = new RPCSocketClient("localhost", _port);
    }

    @After
    public void stopServer() {
        // The client is closed before the server stops, and both run after every test, including
        // one that failed.
        _client.close();
        _server.stop();
    }

    @Test
    public void callsFaultsAndFurtherCalls() throws Exception {
        // The arguments may be an Object[] here or a Vector as in the next call. Either way the
        // reply comes back as the plain Java value.
        assertEquals("hi", _client.execute("echo.echo", new Object[] {"hi"}));
        Vector args = new Vector();
        args.addElement(new Integer(21));
        // An int result reads back as an Integer: 21 in, 42 out.
        assertEquals(new Integer(42), _client.execute("echo.twice", args));
        try {
            _client.execute("echo.missing", new Object[0]);
            fail("fault expected");
        } catch (RPCFault fault) {
            assertEquals("UNKNOWN_METHOD", fault.getCode());
        }
        // A call after a fault reply must still succeed, so a fault must not leave the client's
        // connection unusable.
        assertEquals("again", _client.execute("echo.echo", new Object[] {"again"}));
    }

    @Test
    public void callsWithoutKeepAlive() throws Exception {
        // With keep-alive off, two calls in a row must both succeed.
        _client.setKeepAlive(false);
        assertEquals("one", _client.execute("echo.echo", new Object[] {"one"}));
        assertEquals("two", _client.execute("echo.echo", new Object[] {"two"}));
    }

    @Test
    public void callAfterServerIdleTimeoutReconnects() throws Exception {
        assertEquals("before", _client.execute("echo.echo", new Object[] {"before"}));
        // The server closes the idle connection after 200 ms.
        Thread.sleep(600);
        // The server dropped the connection used for "before" while the test slept, yet this call
        // must succeed.
        assertEquals("after", _client.execute("echo.echo", new Object[] {"after"}));
    }

    @Test
    public void callAfterConnectTimeoutReconnects() throws Exception {
        // A negative timeout counts every connection as too slow.
        _client.setTimeoutMillis(-1);
        try {
            // Because the timeout is negative, this call must fail with an IOException rather than
            // hang or return.
            _client.execute("echo.echo", new Object[] {"late"});
            fail("time-out expected");
        } catch (IOException expected) {
        }
        _client.setTimeoutMillis(5000);
        // Once a usable timeout is restored, the same client must connect again; the failed
        // attempt must not block later calls.
        assertEquals("in time", _client.execute("echo.echo", new Object[] {"in time"}));
    }

    @Test
    public void serverStartAndStop() throws Exception {
        try {
            // A second start while the server is running must throw IllegalStateException.
            _server.start(true);
            fail("started twice");
        } catch (IllegalStateException expected) {
        }
        _server.stop();
        _server.start(true);
        // After stop, start again binds the same port and serves calls.
        assertEquals("restarted", _client.execute("echo.echo", new Object[] {"restarted"}));
        _server.stop();
        // An accept() already under way may still take one connection: wait for the accept thread to end.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The name must match the accept thread's name exactly. If it does not, nothing is
            // joined and the check below can become timing-dependent.
            if (thread.getName().equals("Bin-RPC server port: " + _port)) {
                // Each join waits at most 1000 ms.
                thread.join(1000);
            }
        }
        try {
            // A fresh client is used so no connection left open by _client can answer. With
            // nothing listening, the call must end in an IOException.
            new RPCSocketClient("localhost", _port).execute("echo.echo", new Object[] {"late"});
            fail("call after stop succeeded");
        } catch (IOException expected) {
        }
    }
}
