package ralreren;

/**
 * A part of a peer whose public methods can be called from the other side. Modules are
 * registered under their simple class name, and a call named "Module_method" runs method of
 * that module with the sent values plus the receiving ConnectionBase last.
 */
public abstract class Module {

    /**
     * Set to the connection this module serves. On a client it is the connection to the server by
     * the time start runs.
     */
    private ConnectionBase serverConnection;

    public void setServerConnection(ConnectionBase serverConnection) {
        this.serverConnection = serverConnection;
    }

    public ConnectionBase getServerConnection() {
        return serverConnection;
    }

    /** Runs when the connection this module serves is opened. */
    public abstract void start(ConnectionBase cb);

    /** Runs when the connection this module serves is closed. */
    public abstract void end(ConnectionBase cb);
}
