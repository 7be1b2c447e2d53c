/*
 * Tests the RPC layer end to end over loopback sockets. Each test starts a server with a recording
 * module on a free port, connects clients, and checks what arrives in the recorders' queues. The
 * tests cover session ids, value encoding and overload choice by value count. They also cover
 * broadcast, closing, the policy-file reply with negative-length handling, and MethodCall's size
 * count. next() waits at most five seconds for each recorded call, so a missing call fails the
 * test instead of hanging.
 */
package ralreren;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** RPC over loopback, through ConnectionBase, Handler, DataConverter and MethodCall. */
public class ConnectionTest {

    /**
     * Public, with public methods, so the reflective dispatch in MethodCall.invoke can find and
     * call them. Every entry is an array whose first element names the method that ran.
     */
    public static class Recorder extends Module {
        final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();

        public void start(ConnectionBase cb) {
            calls.add(new Object[] {"start", cb});
        }

        public void end(ConnectionBase cb) {
            calls.add(new Object[] {"end", cb});
        }

        /**
         * The parameter order matches the five values sent in
         * callsCarryValuesAndPickOverloadsByCount, with ConnectionBase last as dispatch requires.
         */
        public void take(int i, String s, int[] ints, String[] strings, Object[] nested, ConnectionBase cb) {
            calls.add(new Object[] {"take", i, s, ints, strings, nested});
        }

        /**
         * The two note overloads differ only in value count; the recorded array length, 1 or 2,
         * shows which one dispatch picked.
         */
        public void note(ConnectionBase cb) {
            calls.add(new Object[] {"note"});
        }

        public void note(int n, ConnectionBase cb) {
            calls.add(new Object[] {"note", n});
        }

        Object[] next() throws InterruptedException {
            Object[] call = calls.poll(5, TimeUnit.SECONDS);
            assertNotNull("no call arrived", call);
            return call;
        }
    }

    /**
     * JUnit makes a new instance for each test method, so each test gets empty recorders.
     */
    final Recorder server = new Recorder(), client = new Recorder();

    int serve() throws Exception {
        int port;
        // Binding port 0 yields a free port; the socket is closed so the server can bind that port
        // itself.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        ConnectionBase.configServer(port, server);
        return port;
    }

    @Test
    public void serveAndConnectStartModulesAndGiveSessionsIds() throws Exception {
        int port = serve();
        ConnectionBase cb = ConnectionBase.configClient("127.0.0.1", port, client);
        assertEquals("start", client.next()[0]);
        assertSame(cb, client.getServerConnection());
        ConnectionBase peer = (ConnectionBase) server.next()[1];
        // Session ids are expected to start at 1001 or above.
        assertTrue(peer.getId() >= 1001);
        assertEquals("127.0.0.1", peer.session.getAttribute("ip"));
        assertEquals(true, peer.session.getAttribute("active"));
        // A second client with no modules; its server-side session must get a larger id than the
        // first.
        ConnectionBase.configClient("127.0.0.1", port, new ArrayList<Module>());
        assertTrue(((ConnectionBase) server.next()[1]).getId() > peer.getId());
    }

    @Test
    public void callsCarryValuesAndPickOverloadsByCount() throws Exception {
        ConnectionBase cb = ConnectionBase.configClient("127.0.0.1", serve(), client);
        server.next();
        // One value for each tag: a negative int, a non-ASCII string, an int[], a String[] holding
        // an empty string, and an Object[] nested two levels with an empty int[].
        cb.invokeMethod("Recorder_take", new Object[] {-7, "Çıkış", new int[] {1, 2},
                new String[] {"a", ""}, new Object[] {"x", new Object[] {3, new int[0]}}});
        Object[] call = server.next();
        assertEquals(-7, call[1]);
        assertEquals("Çıkış", call[2]);
        assertArrayEquals(new int[] {1, 2}, (int[]) call[3]);
        assertArrayEquals(new String[] {"a", ""}, (String[]) call[4]);
        // deepToString makes the nesting visible: ["x", [3, []]] prints as "[x, [3, []]]".
        assertEquals("[x, [3, []]]", Arrays.deepToString((Object[]) call[5]));
        cb.invokeMethod("Recorder_note", new Object[0]);
        // No values selects note(ConnectionBase), which records a one-element array.
        assertEquals(1, server.next().length);
        cb.invokeMethod("Recorder_note", new Object[] {5});
        assertEquals(5, server.next()[1]);
    }

    /** Sessions of different I/O threads are numbered at once; no two may share an id. */
    @Test
    public void sessionIdsStayUniqueAcrossThreads() throws Exception {
        // The method is private, so it is reached through reflection with setAccessible.
        Method next = Handler.class.getDeclaredMethod("getNextUniqueSessionId");
        next.setAccessible(true);
        Handler handler = new Handler(new ArrayList<Module>());
        // Duplicate ids collapse in the set, so any size below 4 × 50000 = 200000 means two calls
        // returned the same id.
        Set<Object> ids = ConcurrentHashMap.newKeySet();
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 50000; i++) {
                    try {
                        ids.add(next.invoke(handler));
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }
            });
            threads[t].start();
        }
        for (Thread t : threads) {
            t.join();
        }
        assertEquals(200000, ids.size());
    }

    @Test
    public void broadcastReachesEveryConnection() throws Exception {
        int port = serve();
        Recorder other = new Recorder();
        ConnectionBase.configClient("127.0.0.1", port, client);
        ConnectionBase.configClient("127.0.0.1", port, other);
        ArrayList<ConnectionBase> peers = new ArrayList<>();
        peers.add((ConnectionBase) server.next()[1]);
        peers.add((ConnectionBase) server.next()[1]);
        client.next();
        other.next();
        // Sends one call to both server-side peers; each client's recorder must receive note(9).
        ConnectionBase.broadCastMethod(peers, "Recorder_note", new Object[] {9});
        assertEquals(9, client.next()[1]);
        assertEquals(9, other.next()[1]);
    }

    @Test
    public void closeEndsModulesAndDropsTheSession() throws Exception {
        ConnectionBase cb = ConnectionBase.configClient("127.0.0.1", serve(), client);
        ConnectionBase peer = (ConnectionBase) server.next()[1];
        int id = peer.getId();
        // The static lookups by id must return the very objects of this session.
        assertSame(peer, Handler.getConBase(id));
        assertSame(peer.session, Handler.getSession(id));
        peer.setAttribute("name", "ali");
        assertEquals("ali", peer.getAttribute("name"));
        client.next();
        cb.closeConnection();
        assertEquals("end", client.next()[0]);
        assertEquals("end", server.next()[0]);
        // The session is expected to be gone from the id lookup once the server module's end has
        // arrived.
        assertNull(Handler.getSession(id));
        // Removal from connections is polled up to 50 × 20 ms, about one second.
        for (int i = 0; i < 50 && Handler.connections.containsValue(peer); i++) {
            Thread.sleep(20);
        }
        assertFalse(Handler.connections.containsValue(peer));
    }

    @Test
    public void flashPolicyIsAnsweredAndNegativeLengthCloses() throws Exception {
        int port = serve();
        try (Socket s = new Socket("127.0.0.1", port)) {
            // The policy request ends with a NUL byte.
            s.getOutputStream().write("<policy-file-request/>\0".getBytes(StandardCharsets.US_ASCII));
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            int b;
            // Reads until a 0 byte or end of stream. Asserting 0 afterwards proves the reply ended
            // with its NUL terminator, not with a closed socket.
            while ((b = s.getInputStream().read()) > 0) {
                got.write(b);
            }
            assertEquals(0, b);
            assertTrue(got.toString("US-ASCII").startsWith("<cross-domain-policy>"));
            // A length prefix of -1 must make the server close the socket; read then returns -1
            // within the 5-second timeout.
            new DataOutputStream(s.getOutputStream()).writeInt(-1);
            s.setSoTimeout(5000);
            assertEquals(-1, new DataInputStream(s.getInputStream()).read());
        }
    }

    @Test
    public void methodCallLengthIsWhatItWrites() throws Exception {
        // One value of each kind, with two-byte UTF-8 letters, so that byte and char counts
        // differ.
        MethodCall mc = new MethodCall("M_m", new Object[] {1, "ğü", new int[] {4}, new String[] {"s"}, new Object[] {2}});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        mc.serialize(new DataOutputStream(bytes));
        assertEquals(bytes.size(), mc.getLength());
    }

    @Test
    public void handlerMainPrintsFalse() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures standard output; the finally block restores it even if main throws.
        System.setOut(new PrintStream(printed));
        try {
            Handler.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("false", printed.toString().trim());
    }

}
