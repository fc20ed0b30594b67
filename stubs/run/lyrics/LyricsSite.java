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
    public static String start(File lrcFolder) throws IOException {
        folder = lrcFolder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", LyricsSite::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return baseUrl;
    }

    public static void stop() {
        server.stop(0);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/")) {
            // the search form sends ?search=<keyword>
            String query = exchange.getRequestURI().getRawQuery();
            String keyword = query == null ? "" : URLDecoder.decode(query.substring(query.indexOf('=') + 1), "utf-8");
            send(exchange, 200, "text/html; charset=utf-8", null, searchPage(keyword).getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
        if (path.startsWith("/lrc/") && file.isFile()) {
            lastUserAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            lastReferer = exchange.getRequestHeaders().getFirst("Referer");
            send(exchange, 200, "application/octet-stream", "attachment; filename=\"" + file.getName() + "\"", Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "text/plain", null, "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String searchPage(String keyword) throws IOException {
        StringBuilder html = new StringBuilder("<html><body><ul>");
        String key = keyword.toLowerCase(Locale.ROOT);
        for (File file : folder.listFiles()) {
            String name = file.getName();
            if (name.endsWith(".lrc") && name.toLowerCase(Locale.ROOT).contains(key)) {
                String link = baseUrl + "lrc/" + URLEncoder.encode(name, "utf-8").replace("+", "%20");
                html.append("<li><a href=\"").append(link).append("\">").append(name).append("</a></li>");
            }
        }
        return html.append("</ul></body></html>").toString();
    }

    private static void send(HttpExchange exchange, int status, String contentType, String disposition, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if (disposition != null) {
            exchange.getResponseHeaders().set("Content-Disposition", disposition);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
