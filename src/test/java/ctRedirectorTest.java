/*
 * Each test starts ctRedirector in an embedded Jetty server on a loopback port, with init
 * parameters that point it at local ImageServer instances, then sends GET requests and checks what
 * comes back. ImageServer echoes the request line and selected headers it received, so the
 * response body shows what the servlet sent upstream. Every Jetty server and ImageServer started
 * is recorded in one of two lists, and stopAll shuts them all down after each test so the ports
 * are released. Ports are picked by freePort before anything listens on them, which lets a test
 * leave a port closed on purpose.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/*
    Hosts ctRedirector in embedded Jetty and relays to the stand-in of stubs/ImageServer.java.
  */
public class ctRedirectorTest {
    private final List<Server> servlets = new ArrayList<>();
    private final List<HttpServer> imageServers = new ArrayList<>();

    @After
    public void stopAll() throws Exception {
        for (Server server : servlets)
            server.stop();
        for (HttpServer server : imageServers)
            server.stop(0);
    }

    /**
     * Binding port 0 makes the operating system choose an unused port; the socket is closed again
     * so the caller can either bind that port or leave it closed.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private int imageServer(int port) throws Exception {
        imageServers.add(ImageServer.start(port));
        return port;
    }

    // a new servlet, as in a JVM where no server was found yet
    private String servlet(String parameter, int port, String... cluster) throws Exception {
        // The flag is static and so shared by every servlet instance in the JVM; clearing it keeps
        // one test's earlier discovery from carrying into the next.
        ctRedirector.ImageServerFound = false;
        // Port 0 lets Jetty take any free port, which is read back from the first connector when
        // the URL is built.
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        ServletHolder holder = context.addServlet(ctRedirector.class, "/ctRedirector/*");
        holder.setInitParameter(parameter, "127.0.0.1:" + port);
        if (cluster.length > 0)
            holder.setInitParameter("CordaCluster", String.join(", ", cluster));
        server.setHandler(context);
        server.start();
        servlets.add(server);
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/ctRedirector";
    }

    private static HttpURLConnection get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A fixed User-Agent lets the relay tests check that this header reaches the image server
        // unchanged.
        connection.setRequestProperty("User-Agent", "Agent/1");
        return connection;
    }

    private static String body(HttpURLConnection connection) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(body);
        }
        // ISO8859_1 maps each byte to one char, matching the encoding ImageServer uses for its
        // echo.
        return body.toString("ISO8859_1");
    }

    @Test
    public void discoveryReadsEitherInitParameter() throws Exception {
        // Each pass starts its own image server and servlet, so both init parameter names are
        // checked against a fresh, unfound state.
        for (String parameter : new String[] {"CordaServer", "PopChartServer"}) {
            int port = imageServer(freePort());
            String answer = body(get(servlet(parameter, port) + "/a"));
            assertTrue(parameter, answer.contains("Host: 127.0.0.1:" + port + "\n"));
        }
    }

    @Test
    public void relayForwardsRequestAndCopiesAnswerBack() throws Exception {
        int port = imageServer(freePort());
        // A query of about 3000 characters checks that long query strings are forwarded intact.
        String query = "x=" + "1".repeat(3000);
        String servlet = servlet("CordaServer", port);
        HttpURLConnection connection = get(servlet + "/chart.png?" + query);
        // The exact match shows that the servlet sends an HTTP/1.0 request line and adds an
        // Http-Redirection: Servlet header to the forwarded ones.
        assertEquals("GET /chart.png?" + query + " HTTP/1.0\nHost: 127.0.0.1:" + port
                + "\nUser-Agent: Agent/1\nHttp-Redirection: Servlet\n", body(connection));
        assertTrue(connection.getContentType().startsWith("text/plain"));
        // ImageServer sends a 1970 Expires date, so this assertion requires the servlet to put its
        // own value in place of the upstream header.
        assertEquals("Thu, 01 Dec 1994 16:00:00 GMT", connection.getHeaderField("Expires"));
        // a line break in the path stays encoded in the request line
        assertTrue(body(get(servlet + "/a%0D%0Ab")).startsWith("GET /a%0D%0Ab HTTP/1.0\n"));
    }

    @Test
    public void errorPageUntilServerStartsThenRelays() throws Exception {
        // Nothing listens on this port yet, so the first request must get the HTML error page.
        int port = freePort();
        String servlet = servlet("CordaServer", port);
        HttpURLConnection connection = get(servlet + "/chart.png");
        String page = body(connection);
        assertTrue(connection.getContentType().startsWith("text/html"));
        assertTrue(page, page.contains("running at <b>127.0.0.1</b> port <b>:" + port + ".</b>"));
        assertTrue(page, page.contains("specified in the servlet init argument parameter"));

        // Once a server listens on the same port, the next request is relayed, so an earlier
        // failed connect is not remembered.
        imageServer(port);
        assertTrue(body(get(servlet + "/next")).startsWith("GET /next HTTP/1.0\n"));
    }

    @Test
    public void clusterFailsOverToSecondServerElseErrorPage() throws Exception {
        int closed = freePort();
        int second = imageServer(freePort());
        int configured = imageServer(freePort());
        String servlet = servlet("CordaServer", configured, "127.0.0.1:" + closed, "127.0.0.1:" + second);
        String cluster = String.format("@_CPR7F000001%04X.7F000001%04X.", closed, second);
        // The first listed server refuses the connection, so the answer has to come from the
        // second.
        assertTrue(body(get(servlet + "/c?" + cluster)).contains("Host: 127.0.0.1:" + second + "\n"));

        // a server that CordaCluster does not list is not contacted: the configured server answers
        cluster = String.format("@_CPR7F000001%04X.", imageServer(freePort()));
        assertTrue(body(get(servlet + "/c?" + cluster)).contains("Host: 127.0.0.1:" + configured + "\n"));

        // With both entries pointing at the closed port, no server answers and the error page is
        // returned.
        cluster = String.format("@_CPR7F000001%04X.7F000001%04X.", closed, closed);
        assertTrue(body(get(servlet + "/c?" + cluster)).contains("Server does not appear to be running"));
    }
}
