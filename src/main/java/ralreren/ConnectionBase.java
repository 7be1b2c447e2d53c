/*
 * Wraps one MINA socket session together with a set of named modules, and offers static helpers
 * that start a server or open a client connection. Both helpers use the DataConverter codec and a
 * new Handler. The Handler builds one ConnectionBase per session, calls start so each module's
 * start hook runs, and calls end when the session closes. invokeMethod sends a MethodCall through
 * the session. Per-connection attributes live in a local table, apart from the session attributes
 * "id" and "active" that the Handler sets.
 */
package ralreren;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class ConnectionBase {

    /**
     * Every call to configServer or configClient replaces this with a new Handler, so it refers to
     * the one configured last.
     */
    public static Handler handler;
    public IoSession session;
    /**
     * Keyed by the module's simple class name, so adding two modules of the same class keeps only
     * the later one.
     */
    private Hashtable<String, Module> modules = new Hashtable<String, Module>();
    private Hashtable<String, Object> attributes = new Hashtable<String, Object>();

    
    /**
     * Each module is registered and then given a back reference to this connection;
     * Handler.sessionCreated calls this for each new session.
     */
    protected ConnectionBase(Collection<Module> modules) {
        for (Module m : modules) {
            this.addModule(m);
            m.setServerConnection(this);
        }
    }

    public static void configServer(int port, Collection<Module> modules) {
        SocketAcceptor acceptor = new SocketAcceptor();
        SocketAcceptorConfig cfg = new SocketAcceptorConfig();
        // The codec filter turns raw bytes into MethodCall objects and back before the handler
        // sees them.
        cfg.getFilterChain().addLast("codec", new ProtocolCodecFilter(new DataConverter()));
        handler = new Handler(modules);
        try {
            InetSocketAddress is = new InetSocketAddress(port);
            acceptor.bind(is, handler, cfg);
            System.out.println("server started.. at port" + port);
        } catch (IOException ex) {
            throw new RuntimeIOException(ex);
        }

    }
    
    public static void configServer(int port, Module module){
        Collection<Module> modules = new ArrayList<Module>();
        modules.add(module);
        configServer(port, modules);
    }

    public static ConnectionBase configClient(String ip, int port) {
        ArrayList<Module> modules = new ArrayList<Module>();
        return configClient(ip, port, modules);
    }
    
    public static ConnectionBase configClient(String ip, int port, Module module){
        ArrayList<Module> modules = new ArrayList<Module>();
        modules.add(module);
        return configClient(ip, port, modules);
    }

    public static ConnectionBase configClient(String ip, int port, Collection<Module> modules) {
        SocketConnector connector = new SocketConnector();
        SocketConnectorConfig cfg = new SocketConnectorConfig();
        // With the MANUAL thread model no executor is added to the chain, so handler events run on
        // the I/O thread.
        cfg.setThreadModel(ThreadModel.MANUAL);
        cfg.getFilterChain().addLast("codec", new ProtocolCodecFilter(new DataConverter()));
        handler = new Handler(modules);
        InetSocketAddress isa = new InetSocketAddress(ip, port);
        ConnectFuture future = connector.connect(isa, handler, cfg);
        // Blocks until the connect attempt finishes; the returned object is the one
        // Handler.sessionCreated built for the new session.
        future.join();
        return handler.conbase;

    }

    public void setSession(IoSession session) {
        this.session = session;
    }

    public void invokeMethod(String methodName, Object[] params) {
        MethodCall mc = new MethodCall(methodName, params);
        // Requires setSession to have run first; the encoder frames the call with a 4-byte length
        // prefix.
        session.write(mc);
    }

    public static void broadCastMethod(ArrayList<ConnectionBase> cbs, String methodName, Object[] params) {
        for (ConnectionBase cb : cbs) {
            cb.invokeMethod(methodName, params);
        }
    }

    public void start() {
        for (Module m : modules.values()) {
            m.start(this);
        }
    }
    public void end() {
        for (Module m : modules.values()) {
            m.end(this);
        }
    }   
    public void addModule(Module m) {
        // A module of a class already present replaces the earlier one.
        modules.put(m.getClass().getSimpleName(), m);
    }
    
    Module getModule(String moduleName) {
        return modules.get(moduleName);
    }
    public int getId() {
        // Unboxes the id that Handler.sessionCreated stored on the session; an absent attribute
        // makes the unboxing throw.
        return (Integer) this.session.getAttribute("id");
    }

    
    /**
     * These values stay in this object and do not touch the session's own attributes.
     */
    public void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }
    
    public Object getAttribute(String key) {
        return attributes.get(key);
    }
    public void closeConnection() {
        this.session.close();
        // Marking the session inactive makes the decoder skip any bytes that are still arriving
        // for it.
        this.session.setAttribute("active", false);
    }   
    
}
