package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.UUID;

import backend.BackendServer.ApiError;
import backend.BackendServer.Req;

import static backend.Store.str;

/**
 * The answer bot's server (the chats' server of the portal's chat settings), called by the answer
 * bot's network clients: guests on /api/v1/bots/public/..., a signed-in portal user on
 * /api/v1/bots/... with the user's token ("Authorization"; none: 401). The bots and their texts
 * are answer_bots.json (another bot: 404). A session starts with the bot's welcome; a question (kept
 * in answer_bot_questions) is answered from the knowledge base (desk_kb_articles): a text saying
 * what was found, then each article whose title or summary holds a word of four letters or more
 * of the question, as an article message (its link in the portal and its summary); nothing
 * found: the bot's "none" text. The answer starts with the question as kept (it takes the place of
 * the one the app showed while sending). A question in a session this server does not know: 403 (expired).
 * Sessions and messages get ids unique beyond this server's life, as the app keeps them. The
 * answers are bare JSON (no envelope), as the bot's clients read them.
 */
class AnswerBotEndpoints {
    private final Store store;

    AnswerBotEndpoints(Store store) {
        this.store = store;
    }

    private JsonObject bot(Req r) {
        for (JsonObject bot : store.table("answer_bots")) {
            if (str(bot, "botId").equals(r.url.queryParameter("botId"))) return bot;
        }
        throw new ApiError(404, "no answer bot " + r.url.queryParameter("botId"));
    }

    private static void signedIn(Req r) {
        String token = r.request.getHeader("Authorization");
        if (token == null || token.trim().isEmpty()) throw new ApiError(401, "no token");
    }

    /** A message of the bot: a text, or with the article's id an article message. */
    private JsonObject message(JsonObject bot, String text, String articleId) {
        return message(bot, "out", text, articleId);
    }

    /** A text message: "out" from the bot, "in" from the user. */
    private JsonObject message(JsonObject bot, String direction, String text, String articleId) {
        JsonObject message = new JsonObject();
        message.addProperty("id", "abm-" + UUID.randomUUID());
        message.addProperty("type", "TEXT");
        message.addProperty("direction", direction);
        message.addProperty("status", "DELIVERED");
        message.addProperty("createdTime", Store.now());
        message.addProperty("displayMessage", text);
        JsonObject actor = new JsonObject();
        boolean fromBot = direction.equals("out");
        actor.addProperty("id", fromBot ? str(bot, "botId") : "user");
        actor.addProperty("name", fromBot ? str(bot, "name") : "");
        actor.addProperty("service", fromBot ? "DESK_ZIA_BOT" : "IM_TALK");
        actor.addProperty("type", fromBot ? "BOT" : "END_USER");
        message.add("actor", actor);
        JsonObject content = new JsonObject();
        content.addProperty("message", text);
        message.add("text", content);
        if (articleId != null) {
            JsonArray meta = new JsonArray();
            JsonObject translation = new JsonObject();
            translation.addProperty("name", "DESK_KB_ARTICLE_TRANSLATION_ID");
            translation.addProperty("value", articleId);
            meta.add(translation);
            message.add("meta", meta);
        }
        return message;
    }

    /** ?language&amp;type=labels -> the bot's labels. */
    JsonElement labels(Req r) {
        JsonObject set = new JsonObject();
        set.add("labels", store.labels("answer_bots"));
        JsonObject resources = new JsonObject();
        resources.add("deskGcBot", new JsonObject());
        resources.add("deskZiaBot", set);
        return resources;
    }

    /** ?botId&amp;orgId -> a new session with the bot's welcome. */
    JsonElement initiate(Req r) {
        JsonObject bot = bot(r);
        JsonObject session = new JsonObject();
        String id = "abs-" + UUID.randomUUID();
        session.addProperty("id", id);
        session.addProperty("sessionId", id);
        session.addProperty("scopeId", r.url.queryParameter("orgId"));
        session.addProperty("botId", str(bot, "botId"));
        JsonObject user = new JsonObject();
        user.addProperty("type", r.request.getHeader("Authorization") == null ? "GUEST" : "END_USER");
        user.addProperty("wmsId", "");
        session.add("user", user);
        store.add("answer_bot_sessions", session.deepCopy());
        JsonArray data = new JsonArray();
        data.add(message(bot, str(bot, "welcome"), null));
        session.add("data", data);
        return session;
    }

    /** The signed-in user's session. */
    JsonElement initiateSignedIn(Req r) {
        signedIn(r);
        return initiate(r);
    }

    /** ?botId&amp;orgId&amp;sessionId, {"message"} -> {"data": the bot's answer}. */
    JsonElement chat(Req r) {
        JsonObject bot = bot(r);
        String sessionId = r.url.queryParameter("sessionId");
        if (store.table("answer_bot_sessions").stream().noneMatch(s -> str(s, "id").equals(sessionId))) {
            throw new ApiError(403, "session " + sessionId + " expired");
        }
        String question = r.str("message") == null ? "" : r.str("message");
        JsonObject kept = new JsonObject();
        kept.addProperty("sessionId", sessionId);
        kept.addProperty("message", question);
        store.add("answer_bot_questions", kept);

        JsonArray answer = new JsonArray();
        for (JsonObject article : store.table("desk_kb_articles")) {
            String text = (str(article, "title") + " " + str(article, "summary")).toLowerCase(Locale.ROOT);
            for (String word : question.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
                if (word.length() >= 4 && text.contains(word)) {
                    String link = r.url.scheme() + "://" + r.request.getHeader("Host") + "/portal/kb/articles/" + str(article, "id");
                    answer.add(message(bot, link + "\n" + str(article, "summary"), str(article, "id")));
                    break;
                }
            }
        }
        JsonArray data = new JsonArray();
        data.add(message(bot, "in", question, null));
        data.add(message(bot, answer.size() == 0 ? str(bot, "none") : String.format(str(bot, "found"), answer.size()), null));
        data.addAll(answer);
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        return reply;
    }

    /** The signed-in user's question. */
    JsonElement chatSignedIn(Req r) {
        signedIn(r);
        return chat(r);
    }
}
