/*
 * Stand-in, not the app's code: one small localhost server in place of the outside servers the app
 * talks to (the podcast feed host and the file host). It serves the files under its root folder.
 * Settings (system properties): standin.port (default 8089, the port the sample playlists name)
 * and standin.root (default stubs/www).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public final class StandInServer {

    public static final int PORT = Integer.getInteger("standin.port", 8089);
    private static final File ROOT = new File(System.getProperty("standin.root", "stubs/www"));
    private static HttpServer server;

    private StandInServer() {
    }

    /** Starts the server once; a port already bound is taken as a stand-in already serving. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        } catch (BindException alreadyServing) {
            return;
        }
        server.createContext("/", StandInServer::serveFile);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static String url(String path) {
        return "http://localhost:" + PORT + path;
    }

    private static void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(ROOT, exchange.getRequestURI().getPath());
        if (!file.isFile() || !file.getCanonicalPath().startsWith(ROOT.getCanonicalPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".xml")) {
            return "application/rss+xml";
        } else if (name.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Stand-in server on " + url("/") + " serving " + ROOT.getAbsolutePath());
    }
}
