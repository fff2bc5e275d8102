package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer.ApiError;
import backend.BackendServer.Req;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartReader;

import static backend.Store.str;

/**
 * The group-chat bot's routes (api/v1/gc/..., query parameters, the chat's JSON bodies), called by
 * the SDK's gc network interfaces: the bot's or flow's embed info (its name, the chat server and
 * the end-of-chat actions), the labels, starting a session, answering, skipping, session variables
 * and attachment uploads. The bots and their flows come from gc_bots.json: a welcome text, then
 * one question per step with its input (TEXT with an optional pattern the answer must match,
 * LOCATION, or FILE taking an uploaded attachment's id) or its choices (pictures, any of which may
 * be chosen), the answer to it and a closing text. Sessions
 * (gc_sessions), their messages (gc_messages) and uploads (files, served back at /files/gc/...)
 * are kept.
 */
class GcEndpoints {
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final Store store;

    GcEndpoints(Store store) {
        this.store = store;
    }

    /** Now in UTC with milliseconds, the form the chats read and compare their times in. */
    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static String query(Req r, String name) {
        return r.url.queryParameter(name);
    }

    /** The bot or flow with this id; 404 when there is none. */
    private JsonObject bot(String id) {
        for (JsonObject bot : store.table("gc_bots")) {
            if (str(bot, "id").equals(id)) return bot;
        }
        throw new ApiError(404, "no bot or flow " + id);
    }

    /** The session of ?sessionId; 404 when there is none. */
    private JsonObject session(Req r) {
        String id = query(r, "sessionId");
        for (JsonObject session : store.table("gc_sessions")) {
            if (str(session, "sessionId").equals(id)) return session;
        }
        throw new ApiError(404, "no session " + id);
    }

    /** widgets|flows/{id}/embed -> the embed info; the chat server is the chats' address (this server's TLS side). */
    JsonElement embed(Req r, String id) {
        JsonObject bot = bot(id);
        JsonObject info = new JsonObject();
        info.addProperty("name", str(bot, "name"));
        info.addProperty("serverUrl", BackendServer.CHATS_URL);
        JsonObject properties = new JsonObject();
        properties.add("actions", bot.get("actions").deepCopy());
        info.add("properties", properties);
        return info;
    }

    /** resources/static?language&amp;type=labels -> the labels of every bot. */
    JsonElement resources(Req r) {
        JsonObject resources = new JsonObject();
        resources.add("labels", store.labels("gc_bots"));
        return resources;
    }

    /**
     * public/initiate?botId|flowId&amp;orgId, {sessionVariableValues} -> a new session with the
     * welcome text and the first question.
     */
    JsonElement initiate(Req r) {
        String appId = query(r, "botId") != null ? query(r, "botId") : query(r, "flowId");
        JsonObject bot = bot(appId);
        if (!str(bot, "orgId").equals(query(r, "orgId"))) throw new ApiError(403, "the bot is not of org " + query(r, "orgId"));
        JsonObject session = new JsonObject();
        int id = store.nextId("gc_sessions");
        session.addProperty("id", id);
        session.addProperty("sessionId", "gcs-" + id);
        session.addProperty("appId", appId);
        session.addProperty("orgId", str(bot, "orgId"));
        session.addProperty("step", 0);
        session.add("variables", r.has("sessionVariableValues") ? r.body.get("sessionVariableValues") : new JsonArray());
        store.add("gc_sessions", session);

        JsonArray messages = new JsonArray();
        messages.add(text(session, str(bot, "welcome")));
        messages.add(question(session, bot.getAsJsonArray("steps").get(0).getAsJsonObject()));
        JsonObject answer = new JsonObject();
        answer.addProperty("id", str(session, "sessionId"));
        answer.addProperty("sessionId", str(session, "sessionId"));
        answer.addProperty("scopeId", str(bot, "orgId"));
        answer.addProperty("appId", appId);
        JsonObject user = new JsonObject();
        user.addProperty("type", "END_USER");
        user.addProperty("wmsId", "");
        answer.add("user", user);
        answer.add("data", messages);
        return answer;
    }

    /**
     * public/chat?...&amp;sessionId, {message} -> the user's answer as kept, the bot's answer and
     * the next question (or the closing text). 422 when the answer does not match the question's
     * pattern, 400 when a file question gets no uploaded attachment's id, 409 after the last step.
     */
    JsonElement chat(Req r) {
        JsonObject session = session(r);
        JsonObject bot = bot(str(session, "appId"));
        JsonObject step = step(session, bot);
        JsonObject input = step.has("input") ? step.getAsJsonObject("input") : new JsonObject();
        String message = step.has("choices") ? chosen(r, step) : r.str("message");
        if (message == null || message.isEmpty()) throw new ApiError(400, "missing field message");

        JsonArray messages = new JsonArray();
        String shown = message;
        if ("FILE".equals(str(input, "type"))) {
            JsonObject file = null;
            for (JsonObject row : store.table("files")) {
                if (("gc-" + row.get("id").getAsInt()).equals(message)) file = row;
            }
            if (file == null) throw new ApiError(400, "no uploaded attachment " + message);
            JsonObject attachment = new JsonObject();
            attachment.addProperty("type", str(file, "content_type"));
            attachment.addProperty("url", str(file, "url"));
            attachment.addProperty("name", str(file, "name"));
            attachment.addProperty("attachmentId", message);
            messages.add(keep(session, "in", "ATTACHMENT", "attachment", attachment, ""));
            shown = str(file, "name");
        } else {
            if (input.has("pattern") && !message.matches(str(input, "pattern"))) {
                throw new ApiError(422, "\"" + message + "\" is not a valid answer to: " + str(step, "question"));
            }
            JsonObject typed = new JsonObject();
            typed.addProperty("message", message);
            messages.add(keep(session, "in", "TEXT", "text", typed, message));
        }
        messages.add(text(session, str(step, "answer").replace("{message}", shown)));
        next(session, bot, messages);
        return messages;
    }

    /** The values of the chosen IMAGE columns (selectedElementIds; column n shows choice n - 1), joined. */
    private static String chosen(Req r, JsonObject step) {
        if (!r.has("selectedElementIds")) return null;
        List<String> values = new ArrayList<>();
        for (JsonElement id : r.body.getAsJsonArray("selectedElementIds")) {
            int column = Integer.parseInt(id.getAsString().substring(id.getAsString().lastIndexOf('-') + 1));
            values.add(str(step.getAsJsonArray("choices").get(column - 1).getAsJsonObject(), "value"));
        }
        return String.join(", ", values);
    }

    /** public/skip?...&amp;sessionId -> the next question (or the closing text). */
    JsonElement skip(Req r) {
        JsonObject session = session(r);
        JsonObject bot = bot(str(session, "appId"));
        step(session, bot);
        JsonArray messages = new JsonArray();
        next(session, bot, messages);
        return messages;
    }

    /** public/sessions/variables?botId&amp;orgId&amp;sessionId, {sessionVariableValues}. */
    JsonElement variables(Req r) {
        JsonObject session = session(r);
        if (!r.has("sessionVariableValues")) throw new ApiError(400, "missing field sessionVariableValues");
        session.add("variables", r.body.get("sessionVariableValues"));
        return session.get("variables");
    }

    /**
     * attachment?sessionId&amp;orgId&amp;attachmentType, multipart part "file" -> {"attachment": {id,
     * name, url, type, size}}; the file is served back at its url.
     */
    JsonElement attachment(Req r) {
        JsonObject session = session(r);
        FilePart file = FilePart.of(r);
        String name = file.name();
        String contentType = file.contentType();
        byte[] bytes = file.bytes();

        int id = store.nextId("files");
        HttpUrl url = HttpUrl.get(BackendServer.CHATS_URL).newBuilder()
                .addPathSegments(MediaEndpoints.FILES.substring(1) + "gc/" + str(session, "sessionId"))
                .addPathSegment(id + "_" + name)
                .build();
        JsonObject row = new JsonObject();
        row.addProperty("id", id);
        row.addProperty("path", "gc/" + str(session, "sessionId"));
        row.addProperty("name", name);
        row.addProperty("content_type", contentType == null ? "application/octet-stream" : contentType);
        row.addProperty("size", bytes.length);
        row.addProperty("content", Base64.getEncoder().encodeToString(bytes));
        row.addProperty("url", url.toString());
        row.addProperty("created_on", Store.now());
        store.add("files", row);

        JsonObject attachment = new JsonObject();
        attachment.addProperty("id", "gc-" + id);
        attachment.addProperty("name", name);
        attachment.addProperty("url", url.toString());
        attachment.addProperty("type", str(row, "content_type"));
        attachment.addProperty("size", String.valueOf(bytes.length));
        JsonObject answer = new JsonObject();
        answer.add("attachment", attachment);
        return answer;
    }

    /** The file part of a multipart upload (business messaging's too). */
    record FilePart(String name, String contentType, byte[] bytes) {
        /** The request's part with a file name; 400 when there is none or it is empty. */
        static FilePart of(Req r) {
            MediaType type = MediaType.parse(String.valueOf(r.request.getHeader("Content-Type")));
            String boundary = type == null ? null : type.parameter("boundary");
            if (boundary == null) throw new ApiError(400, "expected a multipart/form-data body");
            String name = null;
            String contentType = null;
            byte[] bytes = null;
            try (MultipartReader reader = new MultipartReader(r.request.getBody().clone(), boundary)) {
                MultipartReader.Part part;
                while ((part = reader.nextPart()) != null) {
                    Matcher m = FILE_NAME.matcher(String.valueOf(part.headers().get("Content-Disposition")));
                    if (m.find()) {
                        name = URLDecoder.decode(m.group(1), StandardCharsets.UTF_8);
                        contentType = part.headers().get("Content-Type");
                        bytes = part.body().readByteArray();
                    }
                }
            } catch (IOException | RuntimeException e) {
                throw new ApiError(400, "unreadable multipart body: " + e.getMessage());
            }
            if (bytes == null || bytes.length == 0) throw new ApiError(400, "missing or empty part file");
            return new FilePart(name, contentType, bytes);
        }
    }

    /** The session's current step; 409 once the flow has ended. */
    private static JsonObject step(JsonObject session, JsonObject bot) {
        int step = session.get("step").getAsInt();
        JsonArray steps = bot.getAsJsonArray("steps");
        if (step >= steps.size()) throw new ApiError(409, "the conversation has ended");
        return steps.get(step).getAsJsonObject();
    }

    /** Moves the session on and adds the next question, or the closing text after the last. */
    private void next(JsonObject session, JsonObject bot, JsonArray messages) {
        int step = session.get("step").getAsInt() + 1;
        session.addProperty("step", step);
        JsonArray steps = bot.getAsJsonArray("steps");
        messages.add(step < steps.size() ? question(session, steps.get(step).getAsJsonObject()) : text(session, str(bot, "done")));
    }

    private JsonObject text(JsonObject session, String text) {
        JsonObject payload = new JsonObject();
        payload.addProperty("message", text);
        return keep(session, "out", "TEXT", "text", payload, text);
    }

    /**
     * The step's question as the chat's layout holders read it: one row of its text, its input (or
     * an IMAGE column per choice) and a submit column, with ids of the message's own (the chat
     * keeps layouts by id).
     */
    private JsonObject question(JsonObject session, JsonObject step) {
        String id = "gcm-" + store.nextId("gc_messages") + "-";
        JsonObject text = new JsonObject();
        text.addProperty("text", str(step, "question"));
        JsonArray columns = new JsonArray();
        columns.add(column(id + 0, "TEXT", text));
        if (step.has("choices")) {
            for (JsonElement choice : step.getAsJsonArray("choices")) {
                columns.add(column(id + columns.size(), "IMAGE", picture(choice.getAsJsonObject())));
            }
        } else {
            columns.add(column(id + 1, "INPUT", step.getAsJsonObject("input").deepCopy()));
        }
        columns.add(column(id + columns.size(), "SUBMIT", new JsonObject()));
        JsonObject row = new JsonObject();
        row.addProperty("arrangement", "list");
        row.add("columns", columns);
        JsonArray rows = new JsonArray();
        rows.add(row);
        JsonObject layout = new JsonObject();
        layout.add("rows", rows);
        return keep(session, "out", "LAYOUT", "layout", layout, str(step, "question"));
    }

    /**
     * A choice as its IMAGE column shows it: its picture (base64 PNG in gc_bots.json) is kept in
     * files once and its source is the chats' address it is served at.
     */
    private JsonObject picture(JsonObject choice) {
        JsonObject content = choice.deepCopy();
        String name = str(choice, "value") + ".png";
        content.addProperty("source", BackendServer.CHATS_URL + MediaEndpoints.FILES.substring(1) + "gc/" + name);
        String png = content.remove("image").getAsString();
        if (store.table("files").stream().noneMatch(f -> str(f, "url").equals(str(content, "source")))) {
            JsonObject row = new JsonObject();
            row.addProperty("id", store.nextId("files"));
            row.addProperty("path", "gc");
            row.addProperty("name", name);
            row.addProperty("content_type", "image/png");
            row.addProperty("size", Base64.getDecoder().decode(png).length);
            row.addProperty("content", png);
            row.addProperty("url", str(content, "source"));
            row.addProperty("created_on", Store.now());
            store.add("files", row);
        }
        return content;
    }

    private static JsonObject column(String id, String type, JsonObject content) {
        JsonObject column = new JsonObject();
        column.addProperty("id", id);
        column.addProperty("type", type);
        column.add(type.toLowerCase(), content);
        return column;
    }

    /** A chat message as the SDK parses it, kept in gc_messages. */
    private JsonObject keep(JsonObject session, String direction, String type, String key, JsonObject payload, String display) {
        int id = store.nextId("gc_messages");
        JsonObject message = new JsonObject();
        message.addProperty("id", "gcm-" + id);
        message.addProperty("index", id);
        message.addProperty("type", type);
        message.addProperty("direction", direction);
        message.addProperty("status", "DELIVERED");
        message.addProperty("createdTime", now());
        message.addProperty("displayMessage", display);
        JsonObject actor = new JsonObject();
        actor.addProperty("id", direction.equals("in") ? "user" : str(session, "appId"));
        actor.addProperty("type", direction.equals("in") ? "END_USER" : "BOT");
        actor.addProperty("service", direction.equals("in") ? "IM_TALK" : "GC");
        actor.addProperty("name", direction.equals("in") ? "" : str(bot(str(session, "appId")), "name"));
        message.add("actor", actor);
        message.add(key, payload);
        JsonObject row = new JsonObject();
        row.addProperty("id", id);
        row.addProperty("sessionId", str(session, "sessionId"));
        row.add("message", message);
        store.add("gc_messages", row);
        return message;
    }
}
