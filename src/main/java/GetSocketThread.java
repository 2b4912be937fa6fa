/*
 * Connects a Socket to host:port inside run() and leaves it in a field that another thread reads
 * through getSocket(), which stays null while the connect is pending.
 */
import java.net.Socket;

/*
    Opens a socket to host:port on its own thread, so that ctRedirector can give up after its timeout.
  */
public class GetSocketThread extends Thread {
    private final String host;
    private final int port;
    /**
     * The field is volatile so that a socket assigned on this thread is visible to the thread
     * polling getSocket().
     */
    private volatile Socket socket = null;

    public GetSocketThread(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void run() {
        try {
            socket = new Socket(host, port);
        } catch (Exception ex) {// a failed connect leaves the socket null
        }
    }

    public Socket getSocket() {
        return socket;
    }
}
