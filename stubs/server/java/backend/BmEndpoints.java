package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import backend.BackendServer.ApiError;
import backend.BackendServer.Req;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import static backend.Store.str;

/**
 * Business messaging's chat server (the chat's domain, api/v1/bm/..., raw JSON answers) and its
 * messaging socket (/bm/wms?wmsId=...). A session (bm_sessions) is opened with the end user's
 * preferences and session variables and lives flow.sessionMinutes; after its expiresAt (epoch ms)
 * every call for it is refused with 403. The messages (bm_messages) are kept; each text the user
 * sends is answered, as the agent, from the flow (bm_flow.json: replies by a word the text
 * contains, otherwise its fallback; an attachment with a text naming it), pushed on the session's
 * socket as an "imTalk" message and kept for the conversation.
 */
class BmEndpoints {
    private final Store store;
    private final JsonObject flow;
    /** wmsId -> the open socket of that end user */
    private final Map<String, WebSocket> sockets = new ConcurrentHashMap<>();

    BmEndpoints(Store store) {
        this.store = store;
        try (InputStream in = BmEndpoints.class.getResourceAsStream("/backend/data/bm_flow.json")) {
            flow = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read bm_flow.json", e);
        }
    }

    private static String query(Req r, String name) {
        String value = r.url.queryParameter(name);
        return value == null ? "" : value;
    }

    /** The open session the call names (sessionId query parameter or header); 403 when expired. */
    private JsonObject session(String id) {
        for (JsonObject s : store.table("bm_sessions")) {
            if (str(s, "id").equals(id)) {
                if (s.get("expiresAt").getAsLong() < System.currentTimeMillis()) throw new ApiError(403, "session expired");
                return s;
            }
        }
        throw new ApiError(403, "no session " + id);
    }

    /** A message as the chat reads it, kept in bm_messages. */
    private JsonObject message(JsonObject session, String direction, JsonObject actor, String type, JsonObject payload, String display) {
        int index = 0;
        for (JsonObject m : store.table("bm_messages")) if (str(m, "sessionId").equals(str(session, "id"))) index++;
        JsonObject m = new JsonObject();
        m.addProperty("id", "bmm-" + UUID.randomUUID());
        m.addProperty("sessionId", str(session, "id"));
        m.addProperty("index", index + 1);
        m.addProperty("type", type);
        m.addProperty("direction", direction);
        m.addProperty("status", "DELIVERED");
        m.addProperty("createdTime", GcEndpoints.now());
        m.addProperty("displayMessage", display);
        m.add("actor", actor);
        m.add(type.toLowerCase(), payload);
        store.add("bm_messages", m);
        return m;
    }

    private JsonObject text(String text) {
        JsonObject payload = new JsonObject();
        payload.addProperty("message", text);
        return payload;
    }

    /** The message with the session's status, as the conversation and the socket carry it. */
    private JsonObject withSession(JsonObject message) {
        JsonObject copy = message.deepCopy();
        JsonObject status = new JsonObject();
        status.addProperty("status", str(session(str(message, "sessionId")), "status"));
        copy.add("session", status);
        return copy;
    }

    /** Pushes an agent message to the session's socket. */
    private void push(JsonObject session, JsonObject message) {
        WebSocket socket = sockets.get(str(session, "wmsId"));
        if (socket == null) return;
        JsonObject talk = new JsonObject();
        talk.addProperty("type", "imTalk");
        talk.addProperty("appId", str(session, "appId"));
        talk.add("message", withSession(message));
        socket.send(talk.toString());
    }

    private JsonObject sessionAnswer(JsonObject session) {
        JsonObject answer = new JsonObject();
        for (String field : new String[]{"id", "appId", "scopeId"}) answer.add(field, session.get(field));
        JsonObject user = new JsonObject();
        user.addProperty("type", "END_USER");
        user.add("wmsId", session.get("wmsId"));
        answer.add("user", user);
        JsonArray data = new JsonArray();
        for (JsonObject m : store.table("bm_messages")) if (str(m, "sessionId").equals(str(session, "id"))) data.add(m);
        answer.add("data", data);
        return answer;
    }

    /** ?action=initiate: a new session with the body's preferences and variables; reinitiate: new preferences. */
    JsonElement sessions(Req r) {
        if (query(r, "action").equals("reinitiate")) {
            JsonObject session = session(query(r, "sessionId"));
            session.add("preferences", r.body.get("preferences"));
            return sessionAnswer(session);
        }
        int n = store.table("bm_sessions").size() + 1;
        JsonObject session = new JsonObject();
        session.addProperty("id", "bms" + n);
        session.addProperty("appId", query(r, "appId"));
        session.addProperty("scopeId", query(r, "integOrgId"));
        session.addProperty("wmsId", "guest" + n);
        session.addProperty("status", "OPEN");
        session.addProperty("expiresAt", System.currentTimeMillis() + flow.get("sessionMinutes").getAsLong() * 60000);
        session.add("preferences", r.body.get("preferences"));
        session.add("variables", r.body.has("sessionVariableValues") ? r.body.get("sessionVariableValues") : new JsonArray());
        store.add("bm_sessions", session);
        message(session, "out", flow.getAsJsonObject("agent"), "TEXT", text(str(flow, "welcome")), str(flow, "welcome"));
        return sessionAnswer(session);
    }

    /** The user's text or attachment; answered by the agent from the flow on the socket. */
    JsonElement messages(Req r) {
        JsonObject session = session(query(r, "sessionId"));
        JsonObject user = new JsonObject();
        user.addProperty("id", str(session, "wmsId"));
        user.addProperty("type", "END_USER");
        user.addProperty("service", "IM_TALK");
        String text = r.has("message") ? r.body.get("message").getAsString() : "";
        JsonObject sent;
        JsonObject reply;
        if (r.has("attachments") && r.body.get("attachments").getAsJsonArray().size() > 0) {
            JsonObject attachment = attachment(r.body.get("attachments").getAsJsonArray().get(0).getAsString());
            sent = message(session, "in", user, "ATTACHMENT", attachment, text);
            String answer = str(flow, "attachmentReply").replace("{name}", str(attachment, "name"));
            reply = message(session, "out", flow.getAsJsonObject("agent"), "TEXT", text(answer), answer);
        } else {
            sent = message(session, "in", user, "TEXT", text(text), text);
            String answer = str(flow, "otherwise");
            for (JsonElement rule : flow.getAsJsonArray("replies")) {
                if (text.toLowerCase().contains(str(rule.getAsJsonObject(), "contains"))) {
                    answer = str(rule.getAsJsonObject(), "answer");
                    break;
                }
            }
            reply = message(session, "out", flow.getAsJsonObject("agent"), "TEXT", text(answer), answer);
        }
        push(session, reply);
        return sent;
    }

    private JsonObject attachment(String id) {
        for (JsonObject a : store.table("bm_attachments")) if (str(a, "id").equals(id)) return a.deepCopy();
        throw new ApiError(400, "no attachment " + id);
    }

    /** A multipart upload (part "file"): kept by name and the file's size, answered with its id. */
    JsonElement attachments(Req r) {
        session(query(r, "sessionId"));
        GcEndpoints.FilePart file = GcEndpoints.FilePart.of(r);
        JsonObject attachment = new JsonObject();
        attachment.addProperty("id", "bma" + (store.table("bm_attachments").size() + 1));
        attachment.addProperty("name", file.name());
        attachment.addProperty("url", "/files/bm/" + str(attachment, "name"));
        attachment.addProperty("type", "document");
        attachment.addProperty("size", String.valueOf(file.bytes().length));
        attachment.addProperty("sessionId", query(r, "sessionId"));
        store.add("bm_attachments", attachment);
        JsonObject answer = new JsonObject();
        JsonArray list = new JsonArray();
        list.add(attachment);
        answer.add("attachments", list);
        return answer;
    }

    /** ?from&amp;limit: the session's messages, oldest first, with its status. */
    JsonElement conversation(Req r) {
        JsonObject session = session(query(r, "sessionId"));
        int from = query(r, "from").isEmpty() ? 0 : Integer.parseInt(query(r, "from"));
        int limit = query(r, "limit").isEmpty() ? 50 : Integer.parseInt(query(r, "limit"));
        JsonArray data = new JsonArray();
        for (JsonObject m : store.table("bm_messages")) {
            if (str(m, "sessionId").equals(str(session, "id")) && m.get("index").getAsInt() > from && data.size() < limit) data.add(withSession(m));
        }
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        return answer;
    }

    /** The user asks for an agent: the request is kept on the session and answered. */
    JsonElement transfer(Req r) {
        JsonObject session = session(query(r, "sessionId"));
        session.addProperty("transferTo", r.has("to") ? r.body.get("to").getAsString() : "");
        return message(session, "out", flow.getAsJsonObject("agent"), "TEXT", text(str(flow, "transfer")), str(flow, "transfer"));
    }

    JsonElement skip(Req r) {
        session(query(r, "sessionId"));
        JsonObject answer = new JsonObject();
        answer.addProperty("id", query(r, "messageId"));
        return answer;
    }

    JsonElement rate(Req r) {
        session(query(r, "sessionId"));
        for (JsonObject m : store.table("bm_messages")) if (str(m, "id").equals(query(r, "messageId"))) m.add("rating", r.body.get("rating"));
        return new JsonObject();
    }

    JsonElement config(Req r) {
        JsonObject config = new JsonObject();
        config.add("isDefaultBotPresent", flow.get("defaultBot"));
        return config;
    }

    JsonElement resources(Req r) {
        JsonObject answer = new JsonObject();
        for (String kind : new String[]{"deskGcBot", "deskZiaBot"}) {
            JsonObject labels = new JsonObject();
            labels.add("labels", new JsonObject());
            answer.add(kind, labels);
        }
        JsonObject imtalk = new JsonObject();
        imtalk.add("labels", flow.get("labels"));
        answer.add("imtalk", imtalk);
        answer.addProperty("version", 1);
        return answer;
    }

    /** The session variables the chat updates (headers sessionId, appId). */
    JsonElement variables(Req r) {
        JsonObject session = session(r.request.getHeader("sessionId"));
        session.add("variables", r.body.get("sessionVariableValues"));
        return new JsonObject();
    }

    /** The server side of an end user's messaging socket. */
    WebSocketListener socket(String wmsId) {
        return new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                sockets.put(wmsId, webSocket);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                sockets.remove(wmsId, webSocket);
                webSocket.close(1000, null);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                sockets.remove(wmsId, webSocket);
            }
        };
    }
}
