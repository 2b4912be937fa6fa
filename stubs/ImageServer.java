import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/*
    Stand-in for the upstream image server that ctRedirector relays to, for runs and tests; no part of the servlet.
    Every answer carries the signature that tryToConnect() looks for, and echoes, as text/plain,
    the request line and the Host, User-Agent and Http-Redirection headers that it got.
    Run: java stubs/ImageServer.java [port]   (port 2001 by default, bound to 127.0.0.1)
  */
public class ImageServer {
    static final String[] echoedHeaders = {"Host", "User-Agent", "Http-Redirection"};

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2001;
        start(port);
        System.out.println("Image server stand-in listening on 127.0.0.1:" + port);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ImageServer::answer);
        server.start();
        return server;
    }

    static void answer(HttpExchange exchange) throws IOException {
        StringBuilder echo = new StringBuilder();
        echo.append(exchange.getRequestMethod()).append(' ').append(exchange.getRequestURI())
                .append(' ').append(exchange.getProtocol()).append('\n');
        for (String name : echoedHeaders) {
            String value = exchange.getRequestHeaders().getFirst(name);
            if (value != null)
                echo.append(name).append(": ").append(value).append('\n');
        }
        byte[] body = echo.toString().getBytes("ISO8859_1");
        exchange.getResponseHeaders().set("Server", "CordaServer stand-in");
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.getResponseHeaders().set("Expires", "Thu, 01 Jan 1970 00:00:00 GMT");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
