package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * In-memory data of the backend stand-in. Every table is a JSON array in a class-path resource
 * backend/data/&lt;table&gt;.json, read once at start; settings.json is one object. Rows stay
 * JsonObjects, so what the app sends is kept as sent and later calls return it. Tables that are
 * not shipped (devices, network_metrics, article_reads, ...) start empty and fill from the calls.
 * In the data text, ${day+N} / ${day-N} becomes the local date N days from today (yyyy-MM-dd;
 * ${compactday+N}: yyyyMMdd, as the RDW register writes dates), so the appointments always fall
 * on the days around the day the server runs.
 */
public class Store {
    /**
     * The shipped tables; a new endpoint with new data adds its file here.
     */
    private static final String[] TABLES = {"users", "roles", "dealers", "locations", "statuses",
            "cars", "customers", "appointments", "checklists", "checks", "tyres", "articles",
            "documentations", "rdw_voertuigen", "rdw_brandstof", "qr_logins", "oil_norms", "service_boxes",
            "keylockers", "sharebox_cabinets", "acses_lockers", "keys", "desk_widgets", "desk_kb_articles", "desk_topics",
            "desk_community_categories",
            "gc_bots", "desk_chat_bots", "answer_bots"};
    private static final Pattern DAY = Pattern.compile("\\$\\{(day|compactday)([+-]\\d+)}");

    private final Map<String, List<JsonObject>> tables = new HashMap<>();
    private final JsonObject settings;
    /** token -> session; expireTokens() empties it */
    private final Map<String, Session> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private static final class Session {
        final int userId;
        final long expiresAt;

        Session(int userId, long expiresAt) {
            this.userId = userId;
            this.expiresAt = expiresAt;
        }
    }

    public Store() {
        for (String table : TABLES) {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement row : load(table).getAsJsonArray()) rows.add(row.getAsJsonObject());
            tables.put(table, rows);
        }
        settings = load("settings").getAsJsonObject();
    }

    private static JsonElement load(String name) {
        String path = "/backend/data/" + name + ".json";
        try (InputStream in = Store.class.getResourceAsStream(path)) {
            if (in == null) throw new IllegalStateException("missing class-path resource " + path);
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Matcher m = DAY.matcher(text);
            StringBuilder out = new StringBuilder();
            while (m.find()) {
                LocalDate day = LocalDate.now().plusDays(Integer.parseInt(m.group(2)));
                m.appendReplacement(out, m.group(1).equals("day") ? day.toString() : day.format(DateTimeFormatter.BASIC_ISO_DATE));
            }
            m.appendTail(out);
            return JsonParser.parseString(out.toString());
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + path, e);
        }
    }

    public JsonObject settings() {
        return settings;
    }

    /**
     * The live rows of a table (an unknown name gives a new, kept, empty table).
     */
    public synchronized List<JsonObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /**
     * The "labels" objects of a table's rows (the bots' labels), merged into one.
     */
    public synchronized JsonObject labels(String name) {
        JsonObject labels = new JsonObject();
        for (JsonObject row : table(name)) {
            for (String key : row.getAsJsonObject("labels").keySet()) labels.add(key, row.getAsJsonObject("labels").get(key));
        }
        return labels;
    }

    /**
     * The row whose int field equals value, or null.
     */
    public synchronized JsonObject find(String table, String field, int value) {
        for (JsonObject row : table(table)) {
            if (row.has(field) && !row.get(field).isJsonNull() && row.get(field).getAsInt() == value) return row;
        }
        return null;
    }

    public synchronized void add(String table, JsonObject row) {
        table(table).add(row);
    }

    /**
     * The next free id of a table.
     */
    public synchronized int nextId(String table) {
        int max = 0;
        for (JsonObject row : table(table)) if (row.has("id")) max = Math.max(max, row.get("id").getAsInt());
        return max + 1;
    }

    // --- tokens ---

    /**
     * A new random bearer token for the user, valid for settings.token_hours.
     */
    public synchronized String issueToken(int userId) {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        long hours = settings.has("token_hours") ? settings.get("token_hours").getAsLong() : 12;
        sessions.put(token, new Session(userId, System.currentTimeMillis() + hours * 3600_000L));
        return token;
    }

    /**
     * The user row of a valid "Bearer &lt;token&gt;" header, or null when the header is missing or
     * the token unknown, expired, or its user no longer active.
     */
    public synchronized JsonObject userForAuthorization(String header) {
        if (header == null || !header.startsWith("Bearer ")) return null;
        String token = header.substring("Bearer ".length()).trim();
        Session session = sessions.get(token);
        if (session == null) return null;
        if (session.expiresAt < System.currentTimeMillis()) {
            sessions.remove(token);
            return null;
        }
        JsonObject user = find("users", "id", session.userId);
        return user != null && bool(user, "active") ? user : null;
    }

    public synchronized void expireTokens() {
        sessions.clear();
    }

    // --- what the API sends: rows with their relations filled in ---

    /**
     * The user without the password.
     */
    public JsonObject publicUser(JsonObject user) {
        JsonObject u = user.deepCopy();
        u.remove("password");
        return u;
    }

    public synchronized JsonObject status(int identifier) {
        return find("statuses", "identifier", identifier);
    }

    /**
     * The location with the status list (its own, or the general one).
     */
    public synchronized JsonObject renderLocation(JsonObject location) {
        JsonObject l = location.deepCopy();
        if (!l.has("statuses")) l.add("statuses", array(table("statuses")));
        return l;
    }

    /**
     * The dealer with its locations.
     */
    public synchronized JsonObject renderDealer(JsonObject dealer) {
        JsonObject d = dealer.deepCopy();
        JsonArray locations = new JsonArray();
        for (JsonObject l : table("locations")) {
            if (l.get("dealer_id").getAsInt() == d.get("id").getAsInt()) locations.add(renderLocation(l));
        }
        d.add("locations", locations);
        return d;
    }

    /**
     * The appointment with its car (and the car's tyres), customers and current status object.
     */
    public synchronized JsonObject renderAppointment(JsonObject appointment) {
        JsonObject a = appointment.deepCopy();
        embed(a, "car_id", "car", "cars");
        embed(a, "customer_driver_id", "customer_driver", "customers");
        embed(a, "customer_owner_id", "customer_owner", "customers");
        embed(a, "customer_contract_id", "customer_contract", "customers");
        if (a.has("car") && !a.has("reg_number")) a.addProperty("reg_number", str(a.getAsJsonObject("car"), "reg_nr"));
        if (a.has("car") && !a.has("vin_nr")) a.addProperty("vin_nr", str(a.getAsJsonObject("car"), "vin_nr"));
        if (a.has("car")) embedTyres(a.getAsJsonObject("car"));
        JsonObject status = status(a.get("appointment_status_identifier").getAsInt());
        if (status != null) {
            JsonObject s = status.deepCopy();
            JsonArray history = a.has("status_history") ? a.getAsJsonArray("status_history") : new JsonArray();
            if (history.size() > 0) {
                JsonObject last = history.get(history.size() - 1).getAsJsonObject();
                for (String key : new String[]{"user", "last_user", "time", "timestamp", "sa_remarks"}) {
                    if (last.has(key)) s.add(key, last.get(key));
                }
                if (last.has("last_user")) a.add("last_user", last.get("last_user"));
            }
            a.add("appointment_status", s);
            a.add("appointment_status_color", status.get("color"));
        }
        return a;
    }

    private void embed(JsonObject row, String idField, String field, String table) {
        if (!row.has(idField)) return;
        JsonObject target = find(table, "id", row.get(idField).getAsInt());
        if (target != null) row.add(field, target.deepCopy());
    }

    /**
     * The car's tyre rows: front_left_tyre ... of on_car_tyres and in_storage_tyres from their
     * front_left_tyre_id ..., and the tyre of each truck_tyres entry from its tyre_id.
     */
    private void embedTyres(JsonObject car) {
        for (String set : new String[]{"on_car_tyres", "in_storage_tyres"}) {
            if (!car.has(set)) continue;
            for (String corner : new String[]{"front_left", "front_right", "rear_left", "rear_right"}) {
                embed(car.getAsJsonObject(set), corner + "_tyre_id", corner + "_tyre", "tyres");
            }
        }
        if (car.has("truck_tyres")) {
            for (JsonElement tyre : car.getAsJsonArray("truck_tyres")) embed(tyre.getAsJsonObject(), "tyre_id", "tyre", "tyres");
        }
    }

    /**
     * The location of a row's dealer_location_id belongs to the user's dealer.
     */
    public synchronized boolean ofUsersDealer(JsonObject user, int locationId) {
        JsonObject location = find("locations", "id", locationId);
        return location != null && location.get("dealer_id").getAsInt() == user.get("dealer_id").getAsInt();
    }

    /**
     * Marks a status_history entry with the user who set it and the time.
     */
    public void stampStatus(JsonObject entry, JsonObject user) {
        JsonObject who = new JsonObject();
        for (String key : new String[]{"id", "first_name", "last_name", "email"}) who.add(key, user.get(key));
        entry.add("user", who);
        entry.addProperty("last_user", str(user, "first_name") + " " + str(user, "last_name"));
        entry.addProperty("time", now());
        entry.addProperty("timestamp", now());
    }

    /**
     * The appointment, when its location belongs to the user's dealer; 404 otherwise.
     */
    public synchronized JsonObject visibleAppointment(JsonObject user, int id) {
        JsonObject appointment = find("appointments", "id", id);
        if (appointment == null || !ofUsersDealer(user, appointment.get("dealer_location_id").getAsInt())) {
            throw new BackendServer.ApiError(404, "appointment " + id + " not found");
        }
        return appointment;
    }

    // --- small JSON helpers ---

    public static JsonArray array(List<JsonObject> rows) {
        JsonArray array = new JsonArray();
        for (JsonObject row : rows) array.add(row.deepCopy());
        return array;
    }

    public static String str(JsonObject row, String field) {
        return row.has(field) && !row.get(field).isJsonNull() ? row.get(field).getAsString() : "";
    }

    public static boolean bool(JsonObject row, String field) {
        return row.has(field) && !row.get(field).isJsonNull() && row.get(field).getAsBoolean();
    }

    /**
     * The current time as the app parses it (util/Parser.parseDate): yyyy-MM-dd'T'HH:mm:ss'Z', UTC.
     */
    public static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
