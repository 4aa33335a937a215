/*
 * Stand-in for the licence server that AuthSession asks (NAMCO-URL + NAMCO-AUTH-HTML + "&v=" + version).
 * Answer format: HTTP 200 whose body's first character is the answer: "1" licensed, "2" licensed and a
 * newer version exists, "0" refused. This stand-in answers every request with "0" (refused), and nothing else.
 * Runs on this machine only (localhost). Start: java -cp <classes> LicenceServer [port]   (port defaults to 8089)
 */
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;

public final class LicenceServer {
    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
    }

    /** Starts the server; call stop(0) on the result to end it. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = "0\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
