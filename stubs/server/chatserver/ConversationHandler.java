/*
 * Part of the chat server stand-in (see ChatServer): a user's conversations and their messages,
 * read and typing state, the widget's welcome message, and the agent's side under /v1/agent/
 * (a test acting as the agent posts replies and typing state there, naming the user by "userId").
 * State is in memory, per server and per user.
 */
package chatserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Keeps a signed-in user's conversations and messages in memory and answers the kit's requests for
 * them. handle first lets a POST to agent/<what> through without a token, then checks the bearer
 * token and, holding the shared store's lock, routes the method and path (the conversation id
 * replaced by *) to one action, or answers 404. All handlers built for one server share one Store
 * through a weak map keyed by that server, so conversation keys count up across all its users.
 * Each created or changed message gets an updatedAtTime that strictly increases per user, which
 * the since query compares against to return newer changes, oldest first. Unparsable JSON, bad
 * numbers or members of the wrong type end in a 400 answer.
 */
class ConversationHandler implements HttpHandler {

    /** Message types as the kit reads them: received by the user, or sent by the user. */
    static final short INBOX = 1, OUTBOX = 2;
    /** Channel.GroupType GROUP_OF_TWO: the user and the agent. */
    static final short GROUP_OF_TWO = 2;

    /** Every handler of one server shares that server's store. */
    private static final Map<ChatServer, Store> STORES = Collections.synchronizedMap(new WeakHashMap<>());

    private static class Store {
        final Map<String, UserData> users = new HashMap<>();
        int nextKey = 1;
    }

    private static class UserData {
        final List<JsonObject> conversations = new ArrayList<>();
        final List<JsonObject> messages = new ArrayList<>();
        final Map<String, Boolean> typing = new HashMap<>();
        long lastUpdate;
    }

    private final ChatServer server;
    private final Store store;

    ConversationHandler(ChatServer server) {
        this.server = server;
        store = STORES.computeIfAbsent(server, s -> new Store());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().substring(1).split("/");
        String method = exchange.getRequestMethod();
        try {
            if (parts.length == 3 && parts[1].equals("agent") && method.equals("POST")) {
                agent(exchange, parts[2]);
                return;
            }
            ChatServer.User user = server.authorize(exchange);
            if (user == null) return;
            synchronized (store) {
                UserData data = data(user.userId);
                String route = method + " " + String.join("/", parts).substring(3).replaceFirst("^conversations/[^/]+", "conversations/*");
                switch (route) {
                    case "POST conversations": create(exchange, data); break;
                    case "GET conversations": list(exchange, data); break;
                    case "GET conversations/*": sendConversation(exchange, data, parts[2]); break;
                    case "POST conversations/*/welcome": welcome(exchange, data, parts[2]); break;
                    case "GET conversations/*/typing": typing(exchange, data, parts[2]); break;
                    case "GET messages": since(exchange, data); break;
                    case "POST messages": send(exchange, data, user); break;
                    case "POST messages/read": read(exchange, data); break;
                    default: server.sendError(exchange, 404, "No such endpoint: " + method + " " + exchange.getRequestURI().getPath());
                }
            }
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException | NumberFormatException e) {
            server.sendError(exchange, 400, "Malformed request: " + e.getMessage());
        }
    }

    private UserData data(String userId) {
        return store.users.computeIfAbsent(userId, id -> new UserData());
    }

    /** Body {"title"}: a new open conversation of the user and the agent. */
    private void create(HttpExchange exchange, UserData data) throws IOException {
        String title = text(server.readJson(exchange), "title");
        if (title == null || title.trim().isEmpty()) {
            server.sendError(exchange, 400, "A conversation needs a title");
            return;
        }
        server.sendJson(exchange, 200, newConversation(data, title.trim()));
    }

    private JsonObject newConversation(UserData data, String name) {
        JsonObject conversation = new JsonObject();
        conversation.addProperty("key", store.nextKey++);
        conversation.addProperty("clientGroupId", UUID.randomUUID().toString());
        conversation.addProperty("name", name);
        conversation.addProperty("type", GROUP_OF_TWO);
        conversation.addProperty("open", true);
        conversation.addProperty("createdAtTime", System.currentTimeMillis());
        data.conversations.add(conversation);
        return conversation;
    }

    /** The conversation with that client group id; "default" names the user's first one, made when there is none. */
    private JsonObject conversation(UserData data, String clientGroupId) {
        if ("default".equals(clientGroupId)) {
            return data.conversations.isEmpty() ? newConversation(data, "Conversation") : data.conversations.get(0);
        }
        for (JsonObject conversation : data.conversations) {
            if (conversation.get("clientGroupId").getAsString().equals(clientGroupId)) return conversation;
        }
        return null;
    }

    /** A conversation named in a path or a body, or null after answering 404. */
    private JsonObject found(HttpExchange exchange, UserData data, String clientGroupId) throws IOException {
        JsonObject conversation = conversation(data, clientGroupId == null ? "default" : clientGroupId);
        if (conversation == null) server.sendError(exchange, 404, "No such conversation: " + clientGroupId);
        return conversation;
    }

    private void list(HttpExchange exchange, UserData data) throws IOException {
        boolean openOnly = "true".equals(query(exchange, "open"));
        JsonArray answer = new JsonArray();
        for (JsonObject conversation : data.conversations) {
            if (!openOnly || conversation.get("open").getAsBoolean()) answer.add(conversation);
        }
        server.sendJson(exchange, 200, answer);
    }

    private void sendConversation(HttpExchange exchange, UserData data, String clientGroupId) throws IOException {
        JsonObject conversation = found(exchange, data, clientGroupId);
        if (conversation != null) server.sendJson(exchange, 200, conversation);
    }

    /** Body {"widgetId"}: the widget's "welcomeMessage" arrives in the conversation from the agent. */
    private void welcome(HttpExchange exchange, UserData data, String clientGroupId) throws IOException {
        JsonObject widget = server.widget(text(server.readJson(exchange), "widgetId"));
        String text = widget != null ? text(widget, "welcomeMessage") : null;
        if (text == null) {
            server.sendError(exchange, 404, widget == null ? "No such widget" : "The widget has no welcome message");
            return;
        }
        JsonObject conversation = found(exchange, data, clientGroupId);
        if (conversation == null) return;
        JsonObject author = new JsonObject();
        author.addProperty("message", text);
        author.addProperty("authorName", text(widget, "agentName"));
        author.addProperty("authorAvatarUrl", text(widget, "agentAvatarUrl"));
        server.sendJson(exchange, 200, agentMessage(data, conversation, author));
    }

    private void typing(HttpExchange exchange, UserData data, String clientGroupId) throws IOException {
        JsonObject conversation = found(exchange, data, clientGroupId);
        if (conversation == null) return;
        JsonObject answer = new JsonObject();
        answer.addProperty("typing", data.typing.getOrDefault(conversation.get("clientGroupId").getAsString(), false));
        server.sendJson(exchange, 200, answer);
    }

    /** ?since=ms: the user's messages created or changed after that time, oldest change first. */
    private void since(HttpExchange exchange, UserData data) throws IOException {
        String since = query(exchange, "since");
        long after = since == null ? 0 : Long.parseLong(since);
        List<JsonObject> changed = new ArrayList<>();
        for (JsonObject message : data.messages) {
            if (message.get("updatedAtTime").getAsLong() > after) changed.add(message);
        }
        changed.sort(Comparator.comparingLong(m -> m.get("updatedAtTime").getAsLong()));
        JsonArray answer = new JsonArray();
        changed.forEach(answer::add);
        server.sendJson(exchange, 200, answer);
    }

    /** Body: a message with clientGroupId (none: the default conversation), message, contentType, metadata, fileMeta and an optional key. */
    private void send(HttpExchange exchange, UserData data, ChatServer.User user) throws IOException {
        JsonObject body = server.readJson(exchange);
        String key = text(body, "key");
        for (JsonObject message : data.messages) {
            if (message.get("key").getAsString().equals(key)) {
                server.sendJson(exchange, 200, message); // a resend of a message the server holds
                return;
            }
        }
        JsonObject conversation = found(exchange, data, text(body, "clientGroupId"));
        if (conversation == null) return;
        if (empty(exchange, body)) return;
        JsonObject message = newMessage(data, conversation, OUTBOX, body, key);
        message.addProperty("authorName", user.displayName);
        message.addProperty("contactIds", user.userId);
        server.sendJson(exchange, 200, message);
    }

    /** Body {"clientGroupId"} (none: every conversation): the user has read its received messages. */
    private void read(HttpExchange exchange, UserData data) throws IOException {
        String clientGroupId = text(server.readJson(exchange), "clientGroupId");
        int count = 0;
        for (JsonObject message : data.messages) {
            if (message.get("type").getAsShort() == INBOX && !message.get("read").getAsBoolean()
                    && (clientGroupId == null || clientGroupId.equals(message.get("clientGroupId").getAsString()))) {
                message.addProperty("read", true);
                touch(data, message);
                count++;
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("count", count);
        server.sendJson(exchange, 200, answer);
    }

    /** /v1/agent/messages and /v1/agent/typing; the body names the user by "userId" and the conversation by "clientGroupId". */
    private void agent(HttpExchange exchange, String what) throws IOException {
        JsonObject body = server.readJson(exchange);
        String userId = text(body, "userId");
        if (userId == null || server.users.values().stream().noneMatch(u -> userId.equals(u.userId))) {
            server.sendError(exchange, 404, "No such user: " + userId);
            return;
        }
        synchronized (store) {
            UserData data = data(userId);
            JsonObject conversation = found(exchange, data, text(body, "clientGroupId"));
            if (conversation == null) return;
            if (what.equals("messages")) {
                if (!empty(exchange, body)) server.sendJson(exchange, 200, agentMessage(data, conversation, body));
            } else if (what.equals("typing")) {
                boolean typing = body.has("typing") && body.get("typing").getAsBoolean();
                data.typing.put(conversation.get("clientGroupId").getAsString(), typing);
                server.sendJson(exchange, 200, body);
            } else {
                server.sendError(exchange, 404, "No such endpoint: /v1/agent/" + what);
            }
        }
    }

    /** True after answering 400 for a message with no text, file or metadata. */
    private boolean empty(HttpExchange exchange, JsonObject body) throws IOException {
        String text = text(body, "message");
        if (text != null && !text.isEmpty() || body.has("fileMeta") || body.has("metadata")) return false;
        server.sendError(exchange, 400, "A message needs text, a file or metadata");
        return true;
    }

    /** A received message from the agent; the agent has then read the user's earlier messages and stops typing. */
    private JsonObject agentMessage(UserData data, JsonObject conversation, JsonObject body) {
        String clientGroupId = conversation.get("clientGroupId").getAsString();
        long now = System.currentTimeMillis();
        for (JsonObject message : data.messages) {
            if (message.get("type").getAsShort() == OUTBOX && !message.has("readAtTime")
                    && clientGroupId.equals(message.get("clientGroupId").getAsString())) {
                message.addProperty("deliveredAtTime", now);
                message.addProperty("readAtTime", now);
                touch(data, message);
            }
        }
        data.typing.remove(clientGroupId);
        JsonObject message = newMessage(data, conversation, INBOX, body, null);
        String authorName = text(body, "authorName");
        message.addProperty("authorName", authorName != null ? authorName : "Agent");
        message.addProperty("authorAvatarUrl", text(body, "authorAvatarUrl"));
        String authorId = text(body, "authorId");
        message.addProperty("contactIds", authorId != null ? authorId : "agent");
        return message;
    }

    private JsonObject newMessage(UserData data, JsonObject conversation, short type, JsonObject body, String key) {
        JsonObject message = new JsonObject();
        message.addProperty("key", key != null ? key : UUID.randomUUID().toString());
        message.add("groupId", conversation.get("key"));
        message.add("clientGroupId", conversation.get("clientGroupId"));
        message.addProperty("type", type);
        message.addProperty("contentType", body.has("contentType") ? body.get("contentType").getAsShort() : 0);
        message.addProperty("message", text(body, "message"));
        for (String member : new String[]{"metadata", "fileMeta"}) {
            JsonElement value = body.get(member);
            if (value != null && value.isJsonObject()) message.add(member, value);
        }
        message.addProperty("createdAtTime", System.currentTimeMillis());
        message.addProperty("read", type == OUTBOX);
        touch(data, message);
        data.messages.add(message);
        return message;
    }

    /** Marks a change; the times strictly increase per user, so ?since never misses one. */
    private static void touch(UserData data, JsonObject message) {
        data.lastUpdate = Math.max(System.currentTimeMillis(), data.lastUpdate + 1);
        message.addProperty("updatedAtTime", data.lastUpdate);
    }

    private static String text(JsonObject json, String member) {
        JsonElement value = json.get(member);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) return pair.substring(eq + 1);
        }
        return null;
    }
}
