/*
 * Turns request bodies into reads and in-place edits of the Store's tables. Handlers pull fields
 * with r.str and r.id, and limit rows to the caller's dealer through store.ofUsersDealer,
 * visibleAppointment or a dealer_id comparison. Most edits stamp updated_on or created_on with
 * Store.now(). Answers are deep copies, rendered views or new objects. updateAppointment is the
 * one handler that also pushes its changed fields to the location's web sockets.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import backend.BackendServer.ApiError;
import backend.BackendServer.Req;

import static backend.Store.bool;
import static backend.Store.str;

/**
 * The endpoint handlers. Each returns what goes in the envelope's "data" (BackendServer wraps it)
 * or throws ApiError. Calls run one at a time (BackendServer holds the Store's lock).
 */
class Endpoints {
    private final Store store;
    private final Sockets sockets;

    Endpoints(Store store, Sockets sockets) {
        this.store = store;
        this.sockets = sockets;
    }

    // --- log-in and user ---

    /**
     * {"username": e-mail or user name, "password"} -> {"token"}; 401 on a wrong pair or an
     * inactive account.
     */
    JsonElement login(Req r) {
        String username = r.str("username");
        String password = r.str("password");
        JsonObject user = null;
        for (JsonObject u : store.table("users")) {
            if (username != null && (username.trim().equalsIgnoreCase(str(u, "email")) || username.trim().equals(str(u, "username")))) user = u;
        }
        if (user == null || password == null || !password.equals(str(user, "password"))) {
            throw new ApiError(401, "wrong username or password");
        }
        if (!bool(user, "active")) throw new ApiError(401, "this account is not active");
        user.addProperty("last_login", Store.now());
        JsonObject token = new JsonObject();
        token.addProperty("token", store.issueToken(user.get("id").getAsInt()));
        return token;
    }

    /**
     * Google and Microsoft sign-in: the stand-in cannot verify their ID tokens, so it refuses.
     */
    JsonElement externalLogin(Req r) {
        throw new ApiError(401, "sign-in with an external account is not available");
    }

    JsonElement me(Req r) {
        return store.publicUser(r.user);
    }

    /**
     * {"language_code"}: one of settings.languages.
     */
    JsonElement updateUser(Req r) {
        String language = r.str("language_code");
        if (language == null) throw new ApiError(400, "missing field language_code");
        if (!store.settings().getAsJsonArray("languages").contains(new JsonPrimitive(language))) {
            throw new ApiError(400, "unknown language_code " + language);
        }
        r.user.addProperty("language_code", language);
        r.user.addProperty("updated_on", Store.now());
        return store.publicUser(r.user);
    }

    /**
     * {"location_id"}: an active location of the user's dealer, one of my_locations when the user
     * has that list.
     */
    JsonElement updateUserLocation(Req r) {
        int locationId = r.id("location_id");
        JsonObject location = store.find("locations", "id", locationId);
        if (location == null || !store.ofUsersDealer(r.user, locationId)) throw new ApiError(404, "location " + locationId + " not found");
        if (!bool(location, "active")) throw new ApiError(400, "location " + locationId + " is not active");
        if (r.user.has("my_locations") && !r.user.getAsJsonArray("my_locations").isEmpty()
                && !r.user.getAsJsonArray("my_locations").contains(new JsonPrimitive(locationId))) {
            throw new ApiError(403, "location " + locationId + " is not one of the user's locations");
        }
        r.user.addProperty("dealer_location_id", locationId);
        r.user.addProperty("updated_on", Store.now());
        return store.publicUser(r.user);
    }

    /**
     * The device the user logs in on (LoginHelper.updateDevice); one row per user and mac_address.
     */
    JsonElement saveDevice(Req r) {
        String mac = r.str("mac_address");
        JsonObject device = null;
        for (JsonObject d : store.table("devices")) {
            if (d.get("user_id").getAsInt() == r.user.get("id").getAsInt() && str(d, "mac_address").equals(mac == null ? "" : mac)) device = d;
        }
        if (device == null) {
            device = new JsonObject();
            device.addProperty("id", store.nextId("devices"));
            device.addProperty("user_id", r.user.get("id").getAsInt());
            device.addProperty("created_on", Store.now());
            store.add("devices", device);
        }
        for (String key : r.body.keySet()) device.add(key, r.body.get(key).deepCopy());
        device.addProperty("updated_on", Store.now());
        return device.deepCopy();
    }

    // --- system ---

    JsonElement version(Req r) {
        return store.settings().get("version").deepCopy();
    }

    /**
     * The network report of util/NetworkHelper, kept in the network_metrics table.
     */
    JsonElement networkMetrics(Req r) {
        JsonObject row = r.body.deepCopy();
        row.addProperty("id", store.nextId("network_metrics"));
        row.addProperty("user_id", r.user.get("id").getAsInt());
        row.addProperty("dealer_location_id", r.user.get("dealer_location_id").getAsInt());
        row.addProperty("created_on", Store.now());
        store.add("network_metrics", row);
        return row.deepCopy();
    }

    // --- reference data ---

    JsonElement roles(Req r) {
        JsonObject data = new JsonObject();
        data.add("roles", Store.array(store.table("roles")));
        return data;
    }

    JsonElement statuses(Req r) {
        JsonObject data = new JsonObject();
        data.add("statuses", Store.array(store.table("statuses")));
        return data;
    }

    /**
     * {"id"} -> the location. With embed=checklist (query or body) it also carries "checklists",
     * the active checklists of the location without their question groups.
     */
    JsonElement location(Req r) {
        int id = r.id("id", "location_id", "dealer_location_id");
        JsonObject location = store.find("locations", "id", id);
        if (location == null || !store.ofUsersDealer(r.user, id)) throw new ApiError(404, "location " + id + " not found");
        JsonObject data = store.renderLocation(location);
        String embed = r.url.queryParameter("embed") != null ? r.url.queryParameter("embed") : r.str("embed");
        if (embed != null && embed.contains("checklist")) {
            JsonArray checklists = new JsonArray();
            for (JsonObject c : store.table("checklists")) {
                if (bool(c, "active") && c.getAsJsonArray("dealer_location_ids").contains(new JsonPrimitive(id))) {
                    checklists.add(checklistSummary(c));
                }
            }
            data.add("checklists", checklists);
        }
        return data;
    }

    /**
     * {"id" or "dealer_id"}: the user's own dealer, with its locations (dealers/details and
     * dealers/locations answer the same).
     */
    JsonElement dealer(Req r) {
        int id = r.id("id", "dealer_id");
        JsonObject dealer = store.find("dealers", "id", id);
        if (dealer == null || id != r.user.get("dealer_id").getAsInt()) throw new ApiError(404, "dealer " + id + " not found");
        return store.renderDealer(dealer);
    }

    /**
     * {"last_update"?: "yyyy-MM-ddTHH:mm:ssZ"} -> the tyres changed after it (all without it);
     * deleted ones come with "deleted": true.
     */
    JsonElement tyres(Req r) {
        String since = r.str("last_update");
        JsonArray tyres = new JsonArray();
        for (JsonObject t : store.table("tyres")) {
            if (since == null || str(t, "updated_on").compareTo(since) > 0) tyres.add(t.deepCopy());
        }
        return tyres;
    }

    // --- appointments ---

    /**
     * {"dealer_location_id", "date"?: yyyy-MM-dd, today without it} -> {"appointments"} of that
     * location and day, by time.
     */
    JsonElement listDaily(Req r) {
        int locationId = r.id("dealer_location_id", "location_id");
        if (!store.ofUsersDealer(r.user, locationId)) throw new ApiError(404, "location " + locationId + " not found");
        String date = r.has("date") ? r.str("date") : LocalDate.now().toString();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject a : store.table("appointments")) {
            if (a.get("dealer_location_id").getAsInt() == locationId && str(a, "time_car_app").startsWith(date)) rows.add(a);
        }
        rows.sort(Comparator.comparing(a -> str(a, "time_car_app")));
        JsonArray appointments = new JsonArray();
        for (JsonObject a : rows) appointments.add(store.renderAppointment(a));
        JsonObject data = new JsonObject();
        data.add("appointments", appointments);
        return data;
    }

    /**
     * {"term", "dealer_id"?} -> the dealer's appointments (any day) whose registration, WO
     * number, DMS number, VIN, make/model or customer name contains the term (case, dashes and
     * spaces ignored), newest first, as SearchResult rows.
     */
    JsonElement search(Req r) {
        if (r.has("dealer_id") && r.id("dealer_id") != r.user.get("dealer_id").getAsInt()) {
            throw new ApiError(404, "dealer " + r.id("dealer_id") + " not found");
        }
        String term = normalize(r.str("term") == null ? "" : r.str("term"));
        if (term.isEmpty()) throw new ApiError(400, "missing field term");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject row : store.table("appointments")) {
            if (!store.ofUsersDealer(r.user, row.get("dealer_location_id").getAsInt())) continue;
            JsonObject a = store.renderAppointment(row);
            JsonObject car = a.has("car") ? a.getAsJsonObject("car") : new JsonObject();
            StringBuilder text = new StringBuilder();
            for (String field : new String[]{"reg_number", "wo_nr", "dms_nr", "vin_nr"}) text.append(str(a, field)).append('|');
            text.append(str(car, "make")).append('|').append(str(car, "model")).append('|');
            for (String customer : new String[]{"customer_driver", "customer_owner", "customer_contract"}) {
                if (a.has(customer)) {
                    JsonObject c = a.getAsJsonObject(customer);
                    text.append(str(c, "firstname")).append(str(c, "surname")).append('|').append(str(c, "company")).append('|');
                }
            }
            if (normalize(text.toString()).contains(term)) rows.add(a);
        }
        rows.sort(Comparator.comparing((JsonObject a) -> str(a, "time_car_app")).reversed());
        JsonArray results = new JsonArray();
        for (JsonObject a : rows) results.add(searchResult(a));
        return results;
    }

    private static String normalize(String s) {
        return s.toLowerCase(Locale.ROOT).replace("-", "").replace(" ", "");
    }

    /**
     * A rendered appointment as model/SearchResult.
     */
    private JsonObject searchResult(JsonObject a) {
        JsonObject s = new JsonObject();
        for (String field : new String[]{"id", "wo_nr", "time_car_app", "is_local", "is_money", "is_star", "is_shop",
                "dealer_location_id", "reg_number", "appointment_status_identifier", "car_check_started", "check_paused_at"}) {
            if (a.has(field)) s.add(field, a.get(field).deepCopy());
        }
        JsonObject location = store.find("locations", "id", a.get("dealer_location_id").getAsInt());
        s.add("dealer_id", location.get("dealer_id"));
        s.add("dealer_location", store.renderLocation(location));
        JsonObject car = a.has("car") ? a.getAsJsonObject("car") : new JsonObject();
        s.addProperty("make", str(car, "make"));
        s.addProperty("model", str(car, "model"));
        s.addProperty("vin_number", str(car, "vin_nr"));
        JsonObject customer = a.has("customer_driver") ? a.getAsJsonObject("customer_driver")
                : a.has("customer_owner") ? a.getAsJsonObject("customer_owner") : new JsonObject();
        s.addProperty("customer_name", str(customer, "firstname"));
        s.addProperty("customer_surname", str(customer, "surname"));
        s.addProperty("customer_email", !str(customer, "email_private").isEmpty() ? str(customer, "email_private") : str(customer, "email_business"));
        List<String> titles = new ArrayList<>();
        if (a.has("interventions")) for (JsonElement i : a.getAsJsonArray("interventions")) titles.add(str(i.getAsJsonObject(), "title"));
        s.addProperty("interventions", String.join(", ", titles));
        return s;
    }

    /**
     * {"id", "embed"?} -> the appointment with car, customers and status (everything is always
     * embedded).
     */
    JsonElement appointment(Req r) {
        return store.renderAppointment(store.visibleAppointment(r.user, r.id("id")));
    }

    /**
     * {"id", "current_km"?, "next_km"?, "next_date"?, "new_status_identifier"?, "sa_remarks"?}:
     * stores the values (a new status is added to status_history) and sends an
     * AppointmentUpdatedMessage with the changed values to the location's web sockets.
     */
    JsonElement updateAppointment(Req r) {
        JsonObject appointment = store.visibleAppointment(r.user, r.id("id"));
        JsonObject update = new JsonObject();
        for (String field : new String[]{"current_km", "next_km"}) {
            if (r.has(field)) {
                int km = r.id(field);
                if (km < 0) throw new ApiError(400, field + " must not be negative");
                appointment.addProperty(field, km);
                update.addProperty(field, km);
            }
        }
        if (r.has("next_date")) {
            appointment.addProperty("next_date", r.str("next_date"));
            update.addProperty("next_date", r.str("next_date"));
        }
        if (r.has("new_status_identifier")) {
            int identifier = r.id("new_status_identifier");
            JsonObject status = store.status(identifier);
            if (status == null) throw new ApiError(400, "unknown status " + identifier);
            JsonObject entry = status.deepCopy();
            store.stampStatus(entry, r.user);
            entry.addProperty("sa_remarks", r.str("sa_remarks") == null ? "" : r.str("sa_remarks"));
            if (!appointment.has("status_history")) appointment.add("status_history", new JsonArray());
            appointment.getAsJsonArray("status_history").add(entry);
            appointment.addProperty("appointment_status_identifier", identifier);
            update.add("appointment_status", entry.deepCopy());
        }
        if (update.size() > 0) {
            appointment.addProperty("updated_on", Store.now());
            sockets.appointmentUpdated(store.find("locations", "id", appointment.get("dealer_location_id").getAsInt()), appointment, update);
        }
        return store.renderAppointment(appointment);
    }

    // --- checks ---

    /**
     * A checklist without its question groups, as lists and check records carry it.
     */
    private JsonObject checklistSummary(JsonObject checklist) {
        JsonObject c = checklist.deepCopy();
        c.remove("question_groups");
        c.remove("dealer_location_ids");
        return c;
    }

    private JsonObject renderCheck(JsonObject check) {
        JsonObject c = check.deepCopy();
        JsonObject checklist = store.find("checklists", "id", c.get("checklist_id").getAsInt());
        if (checklist != null) c.add("checklist", checklistSummary(checklist));
        for (String role : new String[]{"mechanic", "receptionist"}) {
            if (c.has(role + "_id")) {
                JsonObject user = store.find("users", "id", c.get(role + "_id").getAsInt());
                if (user != null) c.add(role, store.publicUser(user));
            }
        }
        return c;
    }

    /**
     * {"appointment_id", "embed"?} -> {"checks"} done on the appointment.
     */
    JsonElement checks(Req r) {
        int appointmentId = store.visibleAppointment(r.user, r.id("appointment_id")).get("id").getAsInt();
        JsonArray checks = new JsonArray();
        for (JsonObject c : store.table("checks")) {
            if (c.get("appointment_id").getAsInt() == appointmentId) checks.add(renderCheck(c));
        }
        JsonObject data = new JsonObject();
        data.add("checks", checks);
        return data;
    }

    /**
     * {"id": car id} -> {"appointments"}: the car's appointments (the one being worked on
     * included: the overview leaves out the newest), each with the checklists done, none when it
     * had no check, and their counts (a: advised = status 2, n: necessary = status 3; "sold" when
     * the customer approved).
     */
    JsonElement carHistory(Req r) {
        int carId = r.id("id");
        JsonObject car = store.find("cars", "id", carId);
        if (car == null || car.get("dealer_id").getAsInt() != r.user.get("dealer_id").getAsInt()) throw new ApiError(404, "car " + carId + " not found");
        JsonArray appointments = new JsonArray();
        for (JsonObject a : store.table("appointments")) {
            if (a.get("car_id").getAsInt() != carId) continue;
            JsonArray checklists = new JsonArray();
            for (JsonObject check : store.table("checks")) {
                if (check.get("appointment_id").getAsInt() != a.get("id").getAsInt()) continue;
                JsonObject checklist = store.find("checklists", "id", check.get("checklist_id").getAsInt());
                JsonObject c = checklist == null ? new JsonObject() : checklistSummary(checklist);
                int aCount = 0, nCount = 0, aSold = 0, nSold = 0, photos = 0;
                JsonArray items = check.has("question_items") ? check.getAsJsonArray("question_items") : new JsonArray();
                for (JsonElement e : items) {
                    JsonObject item = e.getAsJsonObject();
                    int status = item.has("status") ? item.get("status").getAsInt() : 0;
                    boolean sold = bool(item, "customer_approved");
                    if (status == 2) { aCount++; if (sold) aSold++; }
                    if (status == 3) { nCount++; if (sold) nSold++; }
                    if (item.has("images")) photos += item.getAsJsonArray("images").size();
                }
                c.addProperty("a_count", aCount);
                c.addProperty("n_count", nCount);
                c.addProperty("a_count_sold", aSold);
                c.addProperty("n_count_sold", nSold);
                c.addProperty("photo_count", photos);
                c.add("created_on", check.get("created_on"));
                checklists.add(c);
            }
            JsonObject h = new JsonObject();
            h.add("id", a.get("id"));
            h.add("current_km", a.get("current_km"));
            h.add("next_km", a.get("next_km"));
            h.add("next_date", a.get("next_date"));
            h.add("date", a.get("time_car_app"));
            h.add("checklists", checklists);
            appointments.add(h);
        }
        JsonObject data = new JsonObject();
        data.add("appointments", appointments);
        return data;
    }

    /**
     * {"appointment_id"} -> the extra parts checklist of the appointment's location
     * (extra_parts_list_id), or null when the location has none.
     */
    JsonElement extraPartsChecklist(Req r) {
        JsonObject appointment = store.visibleAppointment(r.user, r.id("appointment_id"));
        JsonObject location = store.find("locations", "id", appointment.get("dealer_location_id").getAsInt());
        String listId = str(location, "extra_parts_list_id");
        if (listId.isEmpty()) return JsonNull.INSTANCE;
        JsonObject checklist = store.find("checklists", "id", Integer.parseInt(listId));
        return checklist == null ? JsonNull.INSTANCE : checklist.deepCopy();
    }

    // --- news and documentation ---

    private boolean forLocation(JsonObject row, int locationId) {
        return !row.has("dealer_location_ids") || row.getAsJsonArray("dealer_location_ids").contains(new JsonPrimitive(locationId));
    }

    /**
     * {"dealer_location_id"?} -> {"articles"}: the dealer's articles for the location that the
     * user has not read (see newsRead).
     */
    JsonElement unreadNews(Req r) {
        int locationId = r.has("dealer_location_id") ? r.id("dealer_location_id") : r.user.get("dealer_location_id").getAsInt();
        int userId = r.user.get("id").getAsInt();
        JsonArray articles = new JsonArray();
        for (JsonObject article : store.table("articles")) {
            if (article.get("dealer_id").getAsInt() != r.user.get("dealer_id").getAsInt() || !forLocation(article, locationId)) continue;
            boolean read = false;
            for (JsonObject seen : store.table("article_reads")) {
                read |= seen.get("user_id").getAsInt() == userId && seen.get("article_id").getAsInt() == article.get("id").getAsInt();
            }
            if (!read) {
                JsonObject a = article.deepCopy();
                a.remove("dealer_id");
                a.remove("dealer_location_ids");
                articles.add(a);
            }
        }
        JsonObject data = new JsonObject();
        data.add("articles", articles);
        return data;
    }

    /**
     * {"article_ids": [...]} (or "article_id"): the user has read them; they leave the unread list.
     */
    JsonElement newsRead(Req r) {
        JsonArray ids = new JsonArray();
        if (r.has("article_ids")) ids = r.body.getAsJsonArray("article_ids");
        else ids.add(r.id("article_id"));
        for (JsonElement id : ids) {
            JsonObject article = store.find("articles", "id", id.getAsInt());
            if (article == null || article.get("dealer_id").getAsInt() != r.user.get("dealer_id").getAsInt()) {
                throw new ApiError(404, "article " + id + " not found");
            }
        }
        for (JsonElement id : ids) {
            JsonObject seen = new JsonObject();
            seen.addProperty("user_id", r.user.get("id").getAsInt());
            seen.addProperty("article_id", id.getAsInt());
            seen.addProperty("created_on", Store.now());
            store.add("article_reads", seen);
        }
        return JsonNull.INSTANCE;
    }

    /**
     * {"dealer_location_ids": [...]} -> {"documentations"} of those locations; mechanics (role
     * 60) see only those visible to mechanics or to all.
     */
    JsonElement documentations(Req r) {
        JsonArray locationIds = r.has("dealer_location_ids") ? r.body.getAsJsonArray("dealer_location_ids") : new JsonArray();
        boolean mechanic = r.user.get("role_id").getAsInt() == 60;
        JsonArray documentations = new JsonArray();
        for (JsonObject d : store.table("documentations")) {
            boolean match = false;
            for (JsonElement id : locationIds) match |= store.ofUsersDealer(r.user, id.getAsInt()) && forLocation(d, id.getAsInt());
            if (!match || (mechanic && !bool(d, "visible_to_mechanic") && !bool(d, "visible_to_all"))) continue;
            JsonObject doc = d.deepCopy();
            doc.remove("dealer_location_ids");
            documentations.add(doc);
        }
        JsonObject data = new JsonObject();
        data.add("documentations", documentations);
        return data;
    }

    // --- RDW (Dutch vehicle register) ---

    /**
     * GET ?kenteken=PLATE with header X-App-Token -> the rows of the table for that plate (dashes
     * and case ignored), as a bare array like the register's open-data API.
     */
    JsonElement rdw(Req r, String table) {
        if (!str(store.settings(), "rdw_token").equals(r.request.getHeader("X-App-Token"))) {
            throw new ApiError(403, "invalid app token");
        }
        String plate = r.url.queryParameter("kenteken");
        if (plate == null) throw new ApiError(400, "missing query parameter kenteken");
        JsonArray rows = new JsonArray();
        for (JsonObject row : store.table(table)) {
            if (normalize(str(row, "kenteken")).equals(normalize(plate))) rows.add(row.deepCopy());
        }
        return rows;
    }
}
