// Stand-in for the app back-end (https://api.vendor.example): app config, Google sign-in sessions, session check and the subtitle account, served on 127.0.0.1.
package backend;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class AppBackend {

    private static HttpServer server;
    private static JSONObject config;
    private static JSONObject subtitleAccount;
    /** Open sessions by sid. */
    private static final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();

    /**
     * Serves config as the app config and (subtitleUser, subtitlePassword) as the subtitle account;
     * returns the base URL.
     */
    public static synchronized String start(JSONObject config, String subtitleUser, String subtitlePassword) throws IOException {
        stop();
        AppBackend.config = config;
        subtitleAccount = new JSONObject();
        subtitleAccount.put("username", subtitleUser);
        subtitleAccount.put("password", subtitlePassword);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/player/v1/app/", AppBackend::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Stops serving; open sessions end with it.
     */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        sessions.clear();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String sid = exchange.getRequestHeaders().getFirst("Sid");
        JSONObject reply;
        int status = 200;
        switch (exchange.getRequestURI().getPath()) {
            case "/player/v1/app/config":
                reply = config;
                break;
            case "/player/v1/app/user/signin":
                reply = signIn(JSON.parseObject(body).getString("idToken"));
                status = reply == null ? 401 : 200;
                break;
            case "/player/v1/app/user/check":
                reply = new JSONObject();
                reply.put("valid", sid != null && sessions.containsKey(sid));
                break;
            case "/player/v1/app/subtitle/account":
                reply = subtitleAccount;
                break;
            default:
                reply = null;
                status = 404;
        }
        byte[] bytes = reply == null ? new byte[0] : reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Opens a session for the account named in the ID token's claims (its signature is not
     * checked); an unreadable token gets null (401).
     */
    private static JSONObject signIn(String idToken) {
        String[] parts = idToken == null ? new String[0] : idToken.split("\\.");
        if (parts.length < 2) {
            return null;
        }
        JSONObject claims = JSON.parseObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        JSONObject session = new JSONObject();
        session.put("sid", UUID.randomUUID().toString());
        session.put("name", claims.getString("name"));
        session.put("account", claims.getString("email"));
        session.put("photoUrl", claims.getString("picture"));
        sessions.put(session.getString("sid"), session);
        return session;
    }
}
