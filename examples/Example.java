import biz.brarorex.binrpc.client.RPCSocketClient;
import biz.brarorex.binrpc.common.RPCFault;
import biz.brarorex.binrpc.server.RPCSocketServer;

import java.util.Vector;

/**
 * A short example of the RPC library: an RPCSocketServer with one handler
 * object under the alias "calc", called by an RPCSocketClient on localhost.
 * Run after the build: java -cp target/classes examples/Example.java [port]
 */
public class Example {
    /** The handler: its public methods are called as "calc.add" and "calc.greet". */
    public static class Calc {
        public int add(int a, int b) {
            return a + b;
        }

        public String greet(String name) {
            return "Hello, " + name + "!";
        }
    }

    public static void main(String[] args) throws Exception {
        // Without an argument the port is 9990; a non-numeric argument makes parseInt throw
        // NumberFormatException before anything starts.
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 9990;
        RPCSocketServer server = new RPCSocketServer(port);
        server.addHandler("calc", new Calc());
        server.start(true);

        RPCSocketClient client = new RPCSocketClient("localhost", port);
        // execute takes the arguments either as an Object[] or, below, as a Vector.
        System.out.println("calc.add(2, 3) = " + client.execute("calc.add", new Object[] {2, 3}));

        Vector greetArgs = new Vector();
        greetArgs.addElement("world");
        System.out.println("calc.greet(\"world\") = " + client.execute("calc.greet", greetArgs));

        try {
            // Calling a name the handler does not have comes back as an RPCFault with a code, not
            // as an IOException.
            client.execute("calc.missing", new Object[0]);
        } catch (RPCFault fault) {
            System.out.println("calc.missing: fault " + fault.getCode() + ": " + fault.getMessage());
        }

        client.close();
        server.stop();
    }
}
