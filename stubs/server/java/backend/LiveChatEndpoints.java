package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import backend.BackendServer.Req;

import static backend.Store.str;

/**
 * The help-desk portal's chat settings (desk_portal_url, GET v1/chats), read by the portal SDK
 * stand-in at sign-in: the bots of its chats (desk_chat_bots.json: the group chat "gc", the answer
 * bot "answerBot", business messaging "zbm"), their org, and the chats' server, which is this
 * server's TLS side (BackendServer.CHATS_URL).
 */
class LiveChatEndpoints {
    private final Store store;

    LiveChatEndpoints(Store store) {
        this.store = store;
    }

    /** -> {"orgId", "domain", "gcWidgetId"?, "answerBotId"?, "zbmBotId"?, "showPoweredBy"}. */
    JsonElement chats(Req r) {
        JsonObject chats = new JsonObject();
        chats.addProperty("domain", BackendServer.CHATS_URL);
        chats.addProperty("showPoweredBy", true);
        for (JsonObject bot : store.table("desk_chat_bots")) {
            String kind = str(bot, "kind");
            String key = kind.equals("gc") ? "gcWidgetId" : kind.equals("zbm") ? "zbmBotId" : "answerBotId";
            chats.addProperty(key, str(bot, "botId"));
            chats.addProperty("orgId", str(bot, "orgId"));
        }
        return chats;
    }
}
