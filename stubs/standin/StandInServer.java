/*
 * Stand-in, not the app's code: one small localhost server in place of the outside servers the app
 * talks to (the podcast feed host, the file host and the Shoutcast radio). It serves the files
 * under its root folder, a live stream at /stream (media/evening.mp3 over and over, in real time)
 * and the stream's Shoutcast status page at /7.html, its listeners counted from the connections.
 * Settings (system properties): standin.port (default 8089, the port the sample playlists name),
 * standin.root (default stubs/www), standin.maxListeners (default 32) and standin.title (the
 * stream's title; default: the first line of title.txt in the root).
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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class StandInServer {

    public static final int PORT = Integer.getInteger("standin.port", 8089);
    private static final File ROOT = new File(System.getProperty("standin.root", "stubs/www"));
    private static HttpServer server;
    private static final AtomicInteger listeners = new AtomicInteger();
    private static final AtomicInteger peakListeners = new AtomicInteger();
    private static final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();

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
        server.createContext("/stream", StandInServer::stream);
        server.createContext("/7.html", StandInServer::status);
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

    /** Sends the sample track over and over, a second of sound a second, while the listener stays. */
    private static void stream(HttpExchange exchange) throws IOException {
        byte[] second = Files.readAllBytes(new File(ROOT, "media/evening.mp3").toPath());
        uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        peakListeners.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-br", "128");
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, 0);
            while (true) {
                out.write(second);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException listenerLeft) {
            // The listener closed the connection.
        } finally {
            listeners.decrementAndGet();
        }
    }

    /** Shoutcast's status page: current,online,peak,max,unique,bitrate,title. */
    private static void status(HttpExchange exchange) throws IOException {
        String title = System.getProperty("standin.title");
        File titleFile = new File(ROOT, "title.txt");
        if (title == null) {
            title = titleFile.isFile() ? Files.readAllLines(titleFile.toPath()).get(0) : "";
        }
        byte[] page = ("<html><body>" + listeners.get() + ",1," + peakListeners.get() + ","
                + Integer.getInteger("standin.maxListeners", 32) + "," + uniqueListeners.size() + ",128,"
                + title + "</body></html>").getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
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
