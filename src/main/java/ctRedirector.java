/*
 * Forwards each GET this servlet receives to a backend image server over a plain HTTP/1.0 socket
 * and copies that server's reply back to the client. The target comes either from server addresses
 * encoded in the query string, accepted only when listed in an init parameter, or from a host and
 * port read from init parameters and confirmed by a startup probe. The probe and every request
 * share the static host, port and found flags, so all instances in the JVM see one configuration.
 * init resets that state and probes once. doGet probes again only while no server has been
 * confirmed.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.util.Arrays;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
    JAVA Servlet effectively redirects to Corda Server.
  */
public class ctRedirector extends HttpServlet {
    static final String mt_TEXT = "text/html";
    static final String mt_GIF = "image/gif";
    static final String mt_SVG = "image/svg-xml";
    static final String mt_WBMP = "image/vnd.wap.wbmp";
    static final String mt_PNG = "image/png";
    static final String mt_FLASH = "application/x-shockwave-flash";
    /**
     * Size of the byte buffer used for both the probe and proxied replies; the header scan needs
     * at least 1024 bytes of it.
     */
    static final int bufferSize = 2048;
    final static String defaultHost = "127.0.0.1";
    final static int defaultPort = 2001;
    /**
     * Static, so the last init or parameter parse wins for every instance; init puts the defaults
     * back before reparsing.
     */
    static String hostName = defaultHost;
    static int portNumber = defaultPort;
    /**
     * Set only when the probe sees a signature in the reply, and cleared by doGet after a failed
     * non-cluster request so the next request probes again.
     */
    static boolean ImageServerFound = false;
    /**
     * True once an init parameter gave a usable host, which stops later probes from reparsing it
     * and picks which explanation returnError prints.
     */
    static boolean hostNameSet = false;

    /**
     * The reset must come before tryToConnect, because the probe skips parameter parsing once
     * hostNameSet is true.
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        hostName = defaultHost;
        portNumber = defaultPort;
        hostNameSet = false;
        tryToConnect();
    }

    /**
     * Resolves the target from init parameters on the first call, then opens a socket with a 30
     * second budget, sends GET / and marks the server found if the reply shows a known signature.
     * Any failure leaves ImageServerFound unchanged and only logs.
     */
    private void tryToConnect() {
        String initParameter;
        int colonIndex;
        // The first parameter name wins; the second is read only when the first is absent.
        if (!hostNameSet) {
            initParameter = getInitParameter("CordaServer");
            if (initParameter == null)
                initParameter = getInitParameter("PopChartServer");
            if (initParameter != null) {
                System.out.println("Server initParameter is " + initParameter);
                colonIndex = initParameter.indexOf(':');
                try {
                    if (colonIndex >= 0) {
                        // For a value such as name:2000 the port is parsed from after the colon
                        // before the host is taken. A non-numeric port throws first, so host, port
                        // and hostNameSet all keep their earlier values.
                        portNumber = Integer.parseInt(initParameter.substring(colonIndex + 1,
                                initParameter.length()));
                        hostName = initParameter.substring(0, colonIndex);
                        hostNameSet = true;
                    }
                    else {
                        // A value without a colon is taken as a host on port 80, while an empty
                        // value is ignored and the defaults stay.
                        if (initParameter.length() > 0) {
                            hostName = initParameter;
                            portNumber = 80;
                            hostNameSet = true;
                        }
                    }
                }
                catch (Exception ex) {
                }
                System.out.println("Server params are host:" + hostName + " port:" + portNumber);
            }
        }

            // The probe runs even when no parameter was given, in which case it targets the
            // default host and port.
            try {
                byte[] buffer = new byte[bufferSize];
                int amountRead = 0;
                int thisRead = 0;

                Socket socket = getSocket(hostName, portNumber, 30000);
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
                String portName = "";
                // The Host header leaves out the port only for 80, matching the HTTP default.
                if (portNumber != 80) portName = ":" + portNumber;
                out.writeBytes("GET " + "/" + " HTTP/1.0" + "\r\nHost: " + hostName + portName + "\r\n\r\n");
                out.flush();
                if (in != null)
                    amountRead = in.read(buffer, 0, bufferSize);
                // A first read of zero or end of stream counts as no server, and the flag stays
                // false.
                if (amountRead > 0) {
                    try {
                        // read until we have a definite signature that the server is running.
                        while (amountRead < 1000 && thisRead != -1) {
                            thisRead = in.read(buffer, amountRead, bufferSize - amountRead);
                            if (thisRead != -1)
                                amountRead += thisRead;
                        }
                    } catch (IOException ex) {// ignore it and check what has been read so far
                    }
                    // Only the first 1024 bytes, or fewer if fewer arrived, are searched. A
                    // signature at index 0 is not counted because the test is greater than zero.
                    int last = 1024;
                    if (amountRead < last)
                        last = amountRead;
                    String firstPart = new String(buffer, 0, last, "ISO8859_1");
                    if (firstPart.indexOf("CordaServer") > 0) {
                        ImageServerFound = true;
                    } else if (firstPart.indexOf("PopChartServer") > 0) {
                        ImageServerFound = true;
                    }
                }
                in.close();
                out.close();
                socket.close();
            } catch (Exception ex) {
                System.err.println("This servlet could not connect to the server running on "
                        + hostName + " at port " + portNumber);
            }
    }

    /**
     * Writes an HTML page naming the host and port that failed. Callers return right after it
     * because it closes the response stream.
     */
    public void returnError(HttpServletResponse response) throws ServletException, IOException {
        response.setContentType(mt_TEXT);
        BufferedOutputStream out = new BufferedOutputStream(response.getOutputStream());
        out.write(("<p><hr><b>Error:</b>&nbsp;&nbsp;Server does not appear to be running at <b>"
                + hostName + "</b> port <b>:" + portNumber + ".</b></p>").getBytes());

        // When the address came from a parameter, the page says the address was reached but gave
        // no valid reply. Otherwise it explains the local default and how to set the parameter.
        if (hostNameSet) {
            out.write(("The address <b>" + hostName + "</b> port <b>:" + portNumber
                    + "</b>  specified in the servlet init argument parameter \"<b>CordaServer</b>\" was contacted"
                    + ", but Corda Server did not respond. ").getBytes());
        } else {
            out.write(("The address <b>" + hostName + "</b> port <b>:" + portNumber
                    + "</b>  is the default location that this servlet looks for the server. ").getBytes());
            out.write(("This address is the localhost, meaning that the servlet is trying to connect to a Corda Server "
                    + "running on the same machine as this servlet. ").getBytes());
            out.write(("If Corda Server is running on a different machine, or is using a port other than <b>" + portNumber
                    + "</b> then you need to define the servlet init argument parameter \"<b>CordaServer</b>\" for this servlet. ").getBytes());
        }
        out.write(("You should set the \"<b>CordaServer</b>\" parameter to the address and port# of "
                + "the machine where Corda Server is running. ").getBytes());
        out.write("You should set the value in the form <b>ip:port</b> such as 10.0.0.21:2001 or name:2000. ".getBytes());
        out.write(("<p><b>NOTE:</b>&nbsp;&nbsp;After setting this parameter, you will probably need to restart the App Server "
                + "that this servlet is running under.</p>").getBytes());
        out.flush();
        out.close();
    }

    /**
     * Looks for a marker in the query followed by one or two 12-character server codes, each ended
     * by a dot. Decoded addresses go into slots 0 and 1 of the caller's arrays, and the method
     * returns true only when the first code is valid and listed.
     */
    private boolean checkForClusterInfo(String query, String[] IPs, int[] Ports) {
        boolean retval = false;
        if (query != null) {
            int pos = query.indexOf("@_CPR");
            if (pos != -1) {
                // Any later occurrence of the marker followed by an underscore rejects the whole
                // query, even if an earlier plain marker came first.
                if (query.indexOf("@_CPR_", pos) == -1) {// "@_CPR_" is not supported
                    int dotPos = query.indexOf('.', pos);
                    // The dot must sit exactly 17 characters after the marker: 5 for the marker
                    // itself plus 12 for the code.
                    if (dotPos == pos + 17 && isClusterServer(query.substring(pos + 5, dotPos))) {// found an instance of a listed server address
                        String firstServer = query.substring(pos + 5, dotPos);
                        IPs[0] = getIP(firstServer);
                        Ports[0] = getPort(firstServer);
                        // see if there is a second server address
                        int secondStart = dotPos + 1;
                        dotPos = query.indexOf('.', secondStart);
                        // A second code is optional; if it is missing, misplaced or not listed,
                        // slot 1 stays null and only the first server is tried.
                        if (dotPos == secondStart + 12 && isClusterServer(query.substring(secondStart, dotPos))) {// found an instance of a listed server address
                            String secondServer = query.substring(secondStart, dotPos);
                            IPs[1] = getIP(secondServer);
                            Ports[1] = getPort(secondServer);
                        }
                        retval = true;// we found the cluster info
                    }
                }
            }
        }
        return retval;
    }

    // a cluster address is used only when the init parameter "CordaCluster" lists it as ip:port
    private boolean isClusterServer(String address) {
        String servers = getInitParameter("CordaCluster");
        return servers != null && Arrays.asList(servers.trim().split("[\\s,]+")).contains(getIP(address) + ":" + getPort(address));
    }

    /**
     * Each of the first eight characters is read as a pair of hex digits and becomes one decimal
     * part of the address; for example the pair 0a gives 10.
     */
    private String getIP(String address) {
        String[] section = new String[4];
        int i;
        for (i = 0; i < 4; i++)
            section[i] = "" + Integer.parseInt(address.substring(i * 2, (i + 1) * 2), 16);
        return section[0] + "." + section[1] + "." + section[2] + "." + section[3];
    }

    /**
     * Everything after the eight address characters is the port in hex, so a four-character tail
     * of 07d1 gives 2001.
     */
    private int getPort(String address) {
        return Integer.parseInt(address.substring(8), 16);
    }


    /**
     * Picks the servers to try, then for each one sends the path and query to it and streams the
     * reply back. It moves on to the next cluster server only when an exception occurs, and it
     * ends with an error page when no server is left.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        String query = req.getQueryString();
        // Three slots but at most two are filled, so slot 2 is always null and marks the end of
        // the list.
        String[] serverIP = new String[3];
        int[] port = new int[3];
        int i = 0;
        boolean keepTrying = true;
        long startTime = System.currentTimeMillis();
        // Short timeout for servers that have a backup after them; the loop raises it to 30000 for
        // the last one.
        int connectTimeout = 5000;

        String relPath = req.getPathInfo();
        if (relPath == null || relPath.trim().length() == 0)
            relPath = "/";
        relPath = relPath.replace("\r", "%0D").replace("\n", "%0A");// line breaks stay encoded in the request line

        // Cluster info in the query takes priority over the configured server and skips the probe
        // entirely.
        boolean gotClusterInfo = checkForClusterInfo(query, serverIP, port);
        if (!gotClusterInfo) {
            if (!ImageServerFound)
                tryToConnect();
            if (ImageServerFound) {
                serverIP[0] = hostName;
                port[0] = portNumber;
            } else {
                returnError(resp);
                return;
            }
        }
        while (keepTrying) {
            // the last server to try gets a longer connect timeout
            if (i + 1 < serverIP.length && serverIP[i + 1] == null)
                connectTimeout = 30000;
            // Reached when every listed server has failed, because i has moved onto a null slot.
            if (serverIP[i] == null) {
                returnError(resp);
                return;
            }
            Socket socket = null;
            try {
                String type = mt_TEXT;
                boolean expirationFound = false;
                int clen = 0;
                byte[] buffer = new byte[bufferSize];
                int amountRead = 0;
                int inc = bufferSize;
                int thisRead = 0;
                int typePos;
                int first;
                String portName;
                String userAgent = req.getHeader("User-Agent");
                // Opened inside the try so a connect timeout falls into the catch and moves on to
                // the next cluster server.
                socket = getSocket(serverIP[i], port[i], connectTimeout);

                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
                portName = "";
                if (port[i] != 80) portName = ":" + port[i];

                // The query is forwarded unchanged after the path, which is why the path's CR and
                // LF were encoded beforehand.
                if (query != null) {
                    out.writeBytes("GET " + relPath + "?" + query + " HTTP/1.0"
                            + "\r\nHost: " + serverIP[i] + portName);
                } else {
                    out.writeBytes("GET " + relPath + " HTTP/1.0"
                            + "\r\nHost: " + serverIP[i] + portName);
                }

                if (userAgent != null) {
                    out.writeBytes("\r\nUser-Agent: " + userAgent);
                }
                // Extra request header marking the request as forwarded by this servlet.
                out.writeBytes("\r\nHttp-Redirection: Servlet");
                out.writeBytes("\r\n\r\n");
                out.flush();
                if (in != null)
                    amountRead = in.read(buffer, 0, inc);
                if (amountRead > 0) {
                    try {
                        // read until we have a definite signature that the server is running.
                        while (amountRead < 1000 && thisRead != -1) {
                            thisRead = in.read(buffer, amountRead, inc - amountRead);
                            if (thisRead != -1)
                                amountRead += thisRead;
                        }
                    } catch (IOException ex) {// assume server is there
                        System.out.println("IO exception in read in trytoconnect. Amount read = " + amountRead);
                    }
                    int last = 1024;
                    if (amountRead < last)
                        last = amountRead;
                    // Headers are searched only within the first 1024 bytes, so a header block
                    // longer than that loses the fields below.
                    String header = new String(buffer, 0, last, "ISO8859_1");
                    if (header.indexOf("Expires:") > 0)
                        expirationFound = true;
                    // Matches the tail of Content-Length. The offset of 9 skips the matched text
                    // plus one space, and the value runs to the end of the line.
                    typePos = header.indexOf("-length:");
                    if (typePos > 0) {
                        int lineEnd = header.indexOf('\n', typePos);
                        clen = Integer.parseInt(header.substring(typePos + 9, lineEnd).trim());
                    } else
                        System.out.println("No -length: found");
                    typePos = header.indexOf("-type: ");
                    if (typePos > 0) {
                        int lineEnd = header.indexOf('\n', typePos);
                        // The offset of 7 skips the matched text, space included. Without a type
                        // header the reply is sent as text/html.
                        type = header.substring(typePos + 7, lineEnd).trim();
                    }

                    // The blank line that ends the headers is searched from the type header
                    // onward. Adding 4 skips the CR LF CR LF to reach the first body byte.
                    first = header.indexOf("\r\n\r\n", typePos);
                    first += 4;
                    resp.setContentType(type);
                    resp.setContentLength(clen);
                    if (expirationFound)
                        resp.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");
                    BufferedOutputStream outToClient = new BufferedOutputStream(resp.getOutputStream());
                    // Bytes already buffered beyond the headers are body bytes. For example, with
                    // 1500 read and the body starting at 300, 1200 are written at once unless the
                    // stated length is smaller.
                    int firstIn = amountRead - first;// account for HTTP header...
                    if (firstIn > 0) {
                        if (clen < firstIn)
                            firstIn = clen;
                        outToClient.write(buffer, first, firstIn);// number read may be
                        // larger than the stated length
                        clen -= firstIn;
                    }
                    // The rest of the body is read in pieces no larger than the bytes still owed,
                    // so nothing past the stated length is read.
                    while (clen > 0) {
                        if (inc > clen)
                            inc = clen;

                        int readIn = in.read(buffer, 0, inc);
                        if (readIn == -1)// the server closed before the stated length
                            break;
                        outToClient.write(buffer, 0, readIn);
                        clen -= readIn;
                    }
                    in.close();
                    out.close();
                    socket.close();
                    outToClient.flush();
                    outToClient.close();
                    // Ends the loop after one successful reply; the finally block closes the
                    // socket again, which is harmless.
                    keepTrying = false;
                    continue;
                }
                returnError(resp);
                return;

            } catch (Exception ioEx) {
                if (connectTimeout == 30000)// report failures of the last server tried
                    System.out.println("connection failed at " + serverIP[i] + " at port " + port[i] + "  after ticks " +
                            (System.currentTimeMillis() - startTime));
                // Without cluster info there is no second server, so the failure clears the found
                // flag and the next request probes again.
                if (!gotClusterInfo) {
                    ImageServerFound = false;
                    returnError(resp);
                    return;
                } else {
                    i++;// try next server
                }
            } finally {
                if (socket != null)
                    socket.close();
            }
        }
    }

    /**
     * Connects through a helper thread so the wait can be bounded. Each round waits at most the
     * time left in the budget, interrupts a thread that produced no socket and starts a new one.
     * It throws InterruptedIOException once the budget is used up.
     */
    private Socket getSocket(final String host, final int port, int timeout) throws IOException {
        Socket result = null;
        final long start = System.currentTimeMillis();
        int maxTry = timeout;
        while (result == null) {
            GetSocketThread thread = new GetSocketThread(host, port);
            thread.start();
            try {
                // join returns either when the thread ends or when maxTry milliseconds pass, so
                // the socket may still be null here.
                thread.join(maxTry);
            } catch (InterruptedException ie) {/* just in case */}

            result = thread.getSocket();
            if (result == null) {
                try {
                    thread.interrupt();
                } catch (Exception ex) {/* just in case */}

                // The remaining budget is measured from the first attempt. For example, with a
                // 5000 ms timeout and 5200 ms already gone, maxTry is negative and the call gives
                // up.
                maxTry = timeout - (int) (System.currentTimeMillis() - start);
                if (maxTry <= 0)
                    throw new InterruptedIOException("New Socket timeout");
            }
        }
        return result;
    }


}
