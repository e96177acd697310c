/*
 * Part of the chat server stand-in (see ChatServer): sign-in, token refresh, logout and the
 * caller's geo-IP. Any well-formed login gets a user and a token; nothing checks an identity.
 */
package chatserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.UUID;

class UserHandler implements HttpHandler {

    private final ChatServer server;

    UserHandler(ChatServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean post = "POST".equals(exchange.getRequestMethod());
        try {
            if (path.equals("/v1/login") && post) login(exchange);
            else if (path.equals("/v1/token/refresh") && post) refresh(exchange);
            else if (path.equals("/v1/logout") && post) logout(exchange);
            else if (path.equals("/v1/geoip") && "GET".equals(exchange.getRequestMethod())) geoIp(exchange);
            else server.sendError(exchange, 404, "No such endpoint: " + exchange.getRequestMethod() + " " + path);
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
            server.sendError(exchange, 400, "Malformed request: " + e.getMessage());
        }
    }

    /** Body: {"accessToken"} or {"jwt","key"} or {"anonymous":true}; optional "region", "extra":{"debug"}. */
    private void login(HttpExchange exchange) throws IOException {
        JsonObject body = server.readJson(exchange);
        String accessToken = text(body, "accessToken"), jwt = text(body, "jwt"), key = text(body, "key");
        String userId;
        boolean anonymous = false;
        if (accessToken != null) {
            userId = "user-" + hash(accessToken);
        } else if (jwt != null && key != null) {
            String subject = jwtSubject(jwt);
            if (subject == null) {
                server.sendError(exchange, 401, "Malformed JWT");
                return;
            }
            userId = subject;
        } else if (body.has("anonymous") && body.get("anonymous").getAsBoolean()) {
            userId = "anonymous-" + UUID.randomUUID();
            anonymous = true;
        } else {
            server.sendError(exchange, 401, "Login needs an access token, a JWT with its key, or anonymous");
            return;
        }
        ChatServer.User user = server.users.computeIfAbsent(userId, id -> new ChatServer.User());
        user.userId = userId;
        user.anonymous = anonymous;
        user.displayName = anonymous ? "Guest" : userId;
        JsonObject extra = body.has("extra") && body.get("extra").isJsonObject() ? body.getAsJsonObject("extra") : null;
        user.debug = extra != null && extra.has("debug") && extra.get("debug").getAsBoolean();
        user.region = text(body, "region");
        issueToken(exchange, user);
    }

    /** Swaps the caller's valid token for a new one. */
    private void refresh(HttpExchange exchange) throws IOException {
        ChatServer.User user = server.authorize(exchange);
        if (user == null) return;
        server.usersByToken.remove(bearer(exchange));
        issueToken(exchange, user);
    }

    private void logout(HttpExchange exchange) throws IOException {
        if (server.authorize(exchange) == null) return;
        server.usersByToken.remove(bearer(exchange));
        server.sendError(exchange, 200, "Logged out");
    }

    /** {"ip": caller's address, "geoIp": {"country": {"iso_code": ...}}}, the country from the data file's table. */
    private void geoIp(HttpExchange exchange) throws IOException {
        String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
        JsonObject answer = new JsonObject(), geoIp = new JsonObject();
        answer.addProperty("ip", ip);
        answer.add("geoIp", geoIp);
        JsonObject entry = server.entry("geoip", ip);
        if (entry != null && entry.has("country")) {
            JsonObject country = new JsonObject();
            country.add("iso_code", entry.get("country"));
            geoIp.add("country", country);
        }
        server.sendJson(exchange, 200, answer);
    }

    /** Answers {"userId","displayName","token","expiresIn" (seconds),"anonymous","debug","region"}. */
    private void issueToken(HttpExchange exchange, ChatServer.User user) throws IOException {
        long seconds = user.anonymous ? server.anonymousTokenSeconds : server.tokenSeconds;
        user.token = UUID.randomUUID().toString();
        user.expiresAt = System.currentTimeMillis() + seconds * 1000;
        server.usersByToken.put(user.token, user);
        JsonObject answer = server.gson.toJsonTree(user).getAsJsonObject();
        answer.remove("expiresAt");
        answer.addProperty("expiresIn", seconds);
        server.sendJson(exchange, 200, answer);
    }

    private static String bearer(HttpExchange exchange) {
        return exchange.getRequestHeaders().getFirst("Authorization").substring(7);
    }

    private static String text(JsonObject body, String name) {
        JsonElement value = body.get(name);
        return value != null && value.isJsonPrimitive() && !value.getAsString().isEmpty() ? value.getAsString() : null;
    }

    /** The "sub" claim of a header.payload.signature JWT, else a hash of it; null when it is not a JWT. */
    private String jwtSubject(String jwt) {
        String[] parts = jwt.split("\\.", -1);
        if (parts.length != 3) return null;
        try {
            JsonObject claims = server.gson.fromJson(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8), JsonObject.class);
            String subject = claims != null ? text(claims, "sub") : null;
            return subject != null ? subject : "user-" + hash(jwt);
        } catch (IllegalArgumentException | JsonParseException e) {
            return null;
        }
    }

    private static String hash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < 8; i++) hex.append(String.format("%02x", digest[i]));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
