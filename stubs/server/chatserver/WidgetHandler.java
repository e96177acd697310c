/*
 * Part of the chat server stand-in (see ChatServer): widget settings, brand styles and widget
 * hashes, read from the data file widgets.json.
 */
package chatserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

class WidgetHandler implements HttpHandler {

    private final ChatServer server;

    WidgetHandler(ChatServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // "", "v1", "widgets" or "widgethashes", id[, "brandstyle"]
        String[] parts = exchange.getRequestURI().getPath().split("/");
        if (!"GET".equals(exchange.getRequestMethod()) || parts.length < 4 || parts.length > 5
                || (parts.length == 5 && !(parts[2].equals("widgets") && parts[4].equals("brandstyle")))) {
            server.sendError(exchange, 404, "No such endpoint: " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            return;
        }
        String id = parts[3];
        JsonObject entry = server.entry(parts[2].equals("widgets") ? "widgets" : "widgetHashes", id);
        if (entry == null) {
            server.sendError(exchange, 404, (parts[2].equals("widgets") ? "Widget " : "Widget hash ") + id + " not found");
        } else if (parts.length == 5) {
            server.sendJson(exchange, 200, entry.has("brandStyle") ? entry.get("brandStyle") : new JsonObject());
        } else {
            // The widget without its brand style and welcome text, which have their own endpoints.
            JsonObject answer = entry.deepCopy();
            answer.remove("brandStyle");
            answer.remove("welcomeMessage");
            answer.addProperty("id", id);
            server.sendJson(exchange, 200, answer);
        }
    }
}
