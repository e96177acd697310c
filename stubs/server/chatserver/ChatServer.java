/*
 * Stand-in for the chat server the kit talks to: the maker's server can't be had, so this small
 * replacement runs on the JDK's HttpServer with Gson, keeps its state in memory and serves only the
 * endpoints the kit's client classes call; widget settings and the geo-IP table come from the data
 * file widgets.json on the class path. Sign-in is a plain stand-in: any well-formed login gets
 * a token, with no real identity check. Tests and the example start it in the same JVM on
 * 127.0.0.1; a test acting as the agent posts replies and typing state through /v1/agent/.
 */
package chatserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

public class ChatServer {

    public static class User {
        public String userId;
        public String displayName;
        public String token;
        public long expiresAt;
        public boolean anonymous;
        public boolean debug;
        public String region;
    }

    /** Token lifetimes in seconds; a test may shorten them (0: a token expires as it is issued). */
    public long tokenSeconds = 24 * 3600, anonymousTokenSeconds = 15 * 60;

    final Gson gson = new Gson();
    final Map<String, User> users = new ConcurrentHashMap<>();
    final Map<String, User> usersByToken = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final JsonObject data;

    private ChatServer(HttpServer server) throws IOException {
        this.server = server;
        try (InputStream in = ChatServer.class.getResourceAsStream("/widgets.json")) {
            if (in == null) throw new IOException("widgets.json is not on the class path");
            data = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
        }
        server.createContext("/v1/login", new UserHandler(this));
        server.createContext("/v1/token", new UserHandler(this));
        server.createContext("/v1/logout", new UserHandler(this));
        server.createContext("/v1/geoip", new UserHandler(this));
        server.createContext("/v1/widgets", new WidgetHandler(this));
        server.createContext("/v1/widgethashes", new WidgetHandler(this));
        server.createContext("/v1/conversations", new ConversationHandler(this));
        server.createContext("/v1/messages", new ConversationHandler(this));
        server.createContext("/v1/agent", new ConversationHandler(this));
        server.createContext("/v1/files", new FileHandler(this));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts on 127.0.0.1 at the given port (0: any free one). */
    public static ChatServer start(int port) throws IOException {
        return new ChatServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
    }

    /** The same server over HTTPS with the given TLS context (a test's own key). */
    public static ChatServer startHttps(int port, SSLContext sslContext) throws IOException {
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        return new ChatServer(https);
    }

    public String getUrl() {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The user with that id, or null (lets a test see what a login handed to the server). */
    public User getUser(String userId) {
        return users.get(userId);
    }

    /** The user the request's bearer token names, or null after answering 401. */
    User authorize(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        User user = header != null && header.startsWith("Bearer ") ? usersByToken.get(header.substring(7)) : null;
        if (user == null || user.expiresAt < System.currentTimeMillis()) {
            sendError(exchange, 401, "Invalid or expired token");
            return null;
        }
        return user;
    }

    static byte[] readBytes(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    /** The request body as a JSON object; an empty body gives an empty object. */
    JsonObject readJson(HttpExchange exchange) throws IOException {
        JsonObject json = gson.fromJson(new String(readBytes(exchange), StandardCharsets.UTF_8), JsonObject.class);
        return json != null ? json : new JsonObject();
    }

    void sendJson(HttpExchange exchange, int code, Object body) throws IOException {
        send(exchange, code, "application/json", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    void sendError(HttpExchange exchange, int code, String status) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("status", status);
        sendJson(exchange, code, body);
    }

    static void send(HttpExchange exchange, int code, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The widget data file's entry for a widget id, or null. */
    JsonObject widget(String widgetId) {
        return entry("widgets", widgetId);
    }

    /** An entry of one of the data file's keyed sections (widgets, widgetHashes, geoip), or null. */
    JsonObject entry(String section, String id) {
        JsonObject all = data.getAsJsonObject(section);
        return id != null && all != null && all.has(id) && all.get(id).isJsonObject() ? all.getAsJsonObject(id) : null;
    }
}
