// Stand-in for the lyrics site (www.musicenc.com): a search page over the .lrc files of a local folder and their download links, served on 127.0.0.1.
package lyrics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

public final class LyricsSite {

    private static HttpServer server;
    private static File folder;
    private static String baseUrl;
    /** User-Agent and Referer of the last download request. */
    public static volatile String lastUserAgent;
    public static volatile String lastReferer;

    /**
     * Serves the .lrc files of lrcFolder; returns the base URL (ending in "/").
     */
    public static synchronized String start(File lrcFolder) throws IOException {
        stop();
        folder = lrcFolder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", LyricsSite::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return baseUrl;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/")) {
            String query = exchange.getRequestURI().getRawQuery();
            String keyword = "";
            if (query != null && query.startsWith("search=")) {
                keyword = URLDecoder.decode(query.substring("search=".length()), "utf-8");
            }
            send(exchange, 200, "text/html; charset=utf-8", null, searchPage(keyword).getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/lrc/")) {
            lastUserAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            lastReferer = exchange.getRequestHeaders().getFirst("Referer");
            File file = lrcFile(path.substring("/lrc/".length()));
            if (file == null) {
                send(exchange, 404, "text/plain", null, "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/octet-stream", "attachment; filename=\"" + file.getName() + "\"", Files.readAllBytes(file.toPath()));
            }
        } else {
            send(exchange, 404, "text/plain", null, "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String searchPage(String keyword) throws IOException {
        StringBuilder html = new StringBuilder("<html><head><title>Lyrics search</title></head><body><ul>");
        File[] files = folder.listFiles();
        if (files != null) {
            String key = keyword.toLowerCase(Locale.ROOT);
            for (File file : files) {
                String name = file.getName();
                if (name.endsWith(".lrc") && name.toLowerCase(Locale.ROOT).contains(key)) {
                    String link = baseUrl + "lrc/" + URLEncoder.encode(name, "utf-8").replace("+", "%20");
                    html.append("<li><a href=\"").append(link).append("\">").append(name).append("</a></li>");
                }
            }
        }
        return html.append("</ul></body></html>").toString();
    }

    // Only a .lrc file directly in the folder is served
    private static File lrcFile(String name) {
        File file = new File(folder, name);
        if (!name.endsWith(".lrc") || name.contains("/") || name.contains("\\") || !file.isFile()) {
            return null;
        }
        return file;
    }

    private static void send(HttpExchange exchange, int status, String contentType, String disposition, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if (disposition != null) {
            exchange.getResponseHeaders().set("Content-Disposition", disposition);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
