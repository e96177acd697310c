/*
 * Part of the chat server stand-in (see ChatServer): uploaded files. POST /v1/files takes the raw
 * bytes (name in X-File-Name, type in Content-Type) and answers the file's metadata; a signed-in
 * user uploads with a token, the agent (a test) without one. GET /v1/files/{blobKey} gives the
 * bytes back to anyone holding the key, as the kit's image loaders and players fetch it directly.
 */
package chatserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class FileHandler implements HttpHandler {

    private static class Blob {
        String contentType;
        byte[] bytes;
    }

    private final ChatServer server;
    private final Map<String, Blob> blobs = new ConcurrentHashMap<>();

    FileHandler(ChatServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.equals("/v1/files") && method.equals("POST")) {
            upload(exchange);
        } else if (path.startsWith("/v1/files/") && method.equals("GET")) {
            Blob blob = blobs.get(path.substring("/v1/files/".length()));
            if (blob == null) server.sendError(exchange, 404, "No such file");
            else ChatServer.send(exchange, 200, blob.contentType, blob.bytes);
        } else {
            server.sendError(exchange, 404, "No such endpoint: " + method + " " + path);
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        if (exchange.getRequestHeaders().containsKey("Authorization") && server.authorize(exchange) == null) return;
        String name = exchange.getRequestHeaders().getFirst("X-File-Name");
        if (name == null || name.trim().isEmpty()) {
            server.sendError(exchange, 400, "X-File-Name is missing");
            return;
        }
        Blob blob = new Blob();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        blob.contentType = contentType != null ? contentType : "application/octet-stream";
        blob.bytes = ChatServer.readBytes(exchange);
        String blobKey = UUID.randomUUID().toString();
        blobs.put(blobKey, blob);
        JsonObject meta = new JsonObject();
        String url = server.getUrl() + "/v1/files/" + blobKey;
        meta.addProperty("blobKey", blobKey);
        meta.addProperty("name", name);
        meta.addProperty("contentType", blob.contentType);
        meta.addProperty("size", blob.bytes.length);
        meta.addProperty("url", url);
        // An image is its own thumbnail; the stand-in makes none for other files.
        if (blob.contentType.startsWith("image/")) meta.addProperty("thumbnailUrl", url);
        meta.addProperty("createdAtTime", System.currentTimeMillis());
        server.sendJson(exchange, 200, meta);
    }
}
