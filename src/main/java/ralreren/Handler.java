/*
 * Handles MINA session events. Each new session gets a numeric id, its peer IP and an "active"
 * flag as session attributes, plus its own ConnectionBase, whose modules are started at once and
 * ended on close. Two static tables, shared by every Handler in the process, map ids to sessions
 * and sessions to their ConnectionBase. The decoder uses the second table to bind incoming
 * MethodCalls, which messageReceived then invokes. Sessions whose reader stays idle are closed
 * when an idle time was set.
 */
package ralreren;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoService;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.TransportType;
import org.apache.mina.common.support.BaseIoSession;

public class Handler extends IoHandlerAdapter {

    /**
     * Both tables are filled in sessionCreated and cleared in sessionClosed.
     */
    public static Hashtable<Integer, IoSession> sessions = new Hashtable<Integer, IoSession>();
    public static Hashtable<IoSession, ConnectionBase> connections = new Hashtable<IoSession, ConnectionBase>();
    /**
     * First id handed out; getNextUniqueSessionId shows how the ids wrap.
     */
    private static int nextUniqueSessionId = 1001;

    /**
     * Each sessionCreated replaces this, so it holds the connection created most recently.
     */
    public ConnectionBase conbase;
    private int idleTime;
    private Collection<Module> modules;

    public Handler(Collection<Module> modules) {
        this.modules = modules;
    }
    
    /**
     * Applies only to sessions created after the call; zero leaves the reader idle time unset.
     */
    public void setIdleTime(int idleTime){
        this.idleTime = idleTime;
    }
    
    public static ConnectionBase getConBase(int sid) {
        // For an unknown id the inner lookup gives null, which Hashtable.get rejects with a
        // NullPointerException.
        return connections.get(sessions.get(sid));
    }

    public static int getConBaseKey(ConnectionBase cb) {
        return (Integer) cb.session.getAttribute("id");
    }

    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
        System.out.println("Session closed manually. " + session.getAttribute("ip"));
        session.close();
    }

    public void exceptionCaught(IoSession session, Throwable cause) {
        System.out.println("[HandlerException] caught! at session: " + session.getAttribute("id") + "   at " + new Date() + "\n" + cause.toString());
        // A stack trace is printed only when the cause's text differs from all four of these
        // common disconnect messages.
        if (!(cause.toString().equals("java.io.IOException: Connection reset by peer") || cause.toString().equals("java.io.IOException: Connection timed out") || cause.toString().equals("java.io.IOException: No route to host") || cause.toString().equals("java.io.IOException: Broken pipe")    )) cause.printStackTrace();
    }

    public void sessionCreated(IoSession session) {
        // The reader idle time is set first so that sessionIdle can fire for this session.
        if (idleTime != 0)  session.setIdleTime(IdleStatus.READER_IDLE, idleTime);
        String peerIp = ((InetSocketAddress) session.getRemoteAddress()).getAddress().getHostAddress();
        Integer id = getNextUniqueSessionId();
        session.setAttribute("id", id);
        session.setAttribute("ip", peerIp);
        // Set here because the decoder reads this flag on every call.
        session.setAttribute("active", true);
        sessions.put(id, session);
        conbase = new ConnectionBase(modules);
        conbase.setSession(session);
        // Registered before start so that modules and the decoder can look this connection up.
        connections.put(session, conbase);
        System.out.println("session olusturuldu: " + id + " from " + peerIp + session);
        conbase.start();
    }


    public static void main(String args[]) {
        // Stub session whose abstract methods all throw; only its attribute map is used.
        IoSession s = new BaseIoSession() {
            
            @Override
            protected void updateTrafficMask() {
                throw new UnsupportedOperationException("Not supported yet.");
            }
            
            public IoService getService() {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            public IoServiceConfig getServiceConfig() {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            public IoHandler getHandler() {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            public IoSessionConfig getConfig() {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            public IoFilterChain getFilterChain() {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            public TransportType getTransportType() {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            public SocketAddress getRemoteAddress() {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            public SocketAddress getLocalAddress() {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            public SocketAddress getServiceAddress() {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        };
        s.setAttribute("active", false);
        // Prints false, because the attribute was just set to false.
        System.out.println(s.getAttribute("active").equals(true));
    }

    /**
     * Invokes the received method call.
     *
     */
    public void messageReceived(IoSession session, Object message) {
        // The decoder has already bound this call to the session's ConnectionBase.
        MethodCall mc = (MethodCall) message;
        mc.invoke();
    }

    /**
     * Will be invoked when open sessions.
     */
    public void sessionOpened(IoSession session) {
    }

    /**
     * Will be invoked when close sessions.
     */
    public void sessionClosed(IoSession session) {
        Integer sid = (Integer) session.getAttribute("id");
        sessions.remove(sid);
        // The modules' end hooks run before the entry is removed, while the lookup still works.
        connections.get(session).end();
        connections.remove(session);

    }

    /**
     * This method generates and returns a unique ID for a new session.
     *
     */
    private static synchronized Integer getNextUniqueSessionId() {
        // Ids wrap near the top of the int range. After Integer.MAX_VALUE - 1 is returned, the
        // next call returns 1000000, so MAX_VALUE itself is never handed out. The method is
        // synchronized so concurrent session creations read and increment the counter one at a
        // time.
        if (nextUniqueSessionId == Integer.MAX_VALUE) {
            nextUniqueSessionId = 1000000;
        }
        return nextUniqueSessionId++;
    }

    public static IoSession getSession(int sid) {
        return sessions.get(sid);
    }
}
