package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import backend.BackendServer.ApiError;
import backend.BackendServer.Req;

import static backend.Store.str;

/**
 * The help-desk portal's home and knowledge base (desk_portal_url, GET, query parameters), read
 * by the portal SDK stand-in's home (ZDPHomeDataRepo, KBAPIRepo, CommunityAPIRepo): the home's
 * widgets (desk_widgets.json), the knowledge base's articles (desk_kb_articles.json; the lists
 * without their answer, the details with it), the community's topics (desk_topics.json), its
 * categories and their followers (desk_community_categories.json) and its preferences (the setting
 * "desk_community_preferences"), and the signed-in user's tickets (desk_tickets). With the setting
 * "desk_widgets_fail" the widget list answers 500 (a home whose widgets cannot be fetched).
 */
class HelpDeskEndpoints {
    private final Store store;
    private final DeskEndpoints desk;

    HelpDeskEndpoints(Store store, DeskEndpoints desk) {
        this.store = store;
        this.desk = desk;
    }

    private static String query(Req r, String name) {
        return r.url.queryParameter(name);
    }

    private static int number(Req r, String name, int otherwise) {
        String value = query(r, name);
        try {
            return value == null ? otherwise : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ApiError(400, name + " must be a number");
        }
    }

    /** The rows from "from" (1-based), at most "limit" of them. */
    private static JsonArray page(Req r, List<JsonObject> rows) {
        int from = Math.max(1, number(r, "from", 1));
        int limit = number(r, "limit", 50);
        JsonArray page = new JsonArray();
        for (int i = from - 1; i < rows.size() && page.size() < limit; i++) page.add(rows.get(i).deepCopy());
        return page;
    }

    /** ?page=HOMEPAGE -> the home's widgets. */
    JsonElement widgets(Req r) {
        if (store.settings().has("desk_widgets_fail")) throw new ApiError(500, "the widgets cannot be read");
        JsonArray widgets = new JsonArray();
        for (JsonObject widget : store.table("desk_widgets")) widgets.add(widget.deepCopy());
        return widgets;
    }

    /**
     * ?sortBy=-createdTime|-likeCount|-viewCount&amp;categoryId&amp;from&amp;limit -> a page of
     * articles, without their answer.
     */
    JsonElement articles(Req r) {
        String category = query(r, "categoryId");
        String sortBy = query(r, "sortBy") == null ? "-createdTime" : query(r, "sortBy");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject article : store.table("desk_kb_articles")) {
            if (category != null && !category.equals(str(article, "categoryId"))) continue;
            JsonObject listed = article.deepCopy();
            listed.remove("answer");
            rows.add(listed);
        }
        String field = sortBy.replace("-", "");
        Comparator<JsonObject> order = field.equals("createdTime")
                ? Comparator.comparing(a -> str(a, field))
                : Comparator.comparingInt(a -> Integer.parseInt(str(a, field)));
        rows.sort(sortBy.startsWith("-") ? order.reversed() : order);
        return page(r, rows);
    }

    /** ?id (or ?permalink) -> the article with its answer; 404 when there is none. */
    JsonElement article(Req r) {
        String id = query(r, "id");
        for (JsonObject article : store.table("desk_kb_articles")) {
            if (str(article, "id").equals(id) || (id == null && str(article, "id").equals(query(r, "permalink")))) return article.deepCopy();
        }
        throw new ApiError(404, "no article " + id);
    }

    /**
     * The community's topics, newest comment first: ?type (ANNOUNCEMENT...), ?isSticky=true;
     * mostPopularTopics by likes, mostDiscussedTopics by comments.
     */
    JsonElement topics(Req r) {
        String path = r.url.encodedPath();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject topic : store.table("desk_topics")) {
            if (query(r, "type") != null && !query(r, "type").equals(str(topic, "type"))) continue;
            if ("true".equals(query(r, "isSticky")) && !topic.get("isSticky").getAsBoolean()) continue;
            rows.add(topic);
        }
        if (path.endsWith("mostPopularTopics")) {
            rows.sort(Comparator.comparingInt((JsonObject t) -> Integer.parseInt(str(t, "likeCount"))).reversed());
        } else if (path.endsWith("mostDiscussedTopics")) {
            rows.sort(Comparator.comparingInt((JsonObject t) -> Integer.parseInt(str(t, "commentCount"))).reversed());
        } else {
            rows.sort(Comparator.comparing((JsonObject t) -> str(t, "latestCommentTime")).reversed());
        }
        return page(r, rows);
    }

    /** The community's preferences: its landing page (ALLCATEGORY: its categories). */
    JsonElement communityPreferences(Req r) {
        return store.settings().get("desk_community_preferences").deepCopy();
    }

    /** The community's categories, without their followers. */
    JsonElement categories(Req r) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject category : store.table("desk_community_categories")) {
            JsonObject listed = category.deepCopy();
            listed.remove("followers");
            rows.add(listed);
        }
        return page(r, rows);
    }

    /** ?id -> a page of the category's followers; 404 when there is no such category. */
    JsonElement followers(Req r) {
        for (JsonObject category : store.table("desk_community_categories")) {
            if (!str(category, "id").equals(query(r, "id"))) continue;
            List<JsonObject> followers = new ArrayList<>();
            for (JsonElement follower : category.getAsJsonArray("followers")) followers.add(follower.getAsJsonObject());
            return page(r, followers);
        }
        throw new ApiError(404, "no category " + query(r, "id"));
    }

    /** The signed-in portal user's tickets (desk_tickets), newest first. */
    JsonElement tickets(Req r) {
        int userId = desk.portalUser(r).get("id").getAsInt();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject ticket : store.table("desk_tickets")) {
            if (ticket.get("user_id").getAsInt() != userId) continue;
            JsonObject listed = ticket.deepCopy();
            listed.addProperty("ticketNumber", String.valueOf(ticket.get("id").getAsInt()));
            rows.add(listed);
        }
        rows.sort(Comparator.comparingInt((JsonObject t) -> t.get("id").getAsInt()).reversed());
        return page(r, rows);
    }
}
