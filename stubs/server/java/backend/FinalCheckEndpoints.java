package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.HexFormat;

import backend.BackendServer.ApiError;
import backend.BackendServer.Req;
import okhttp3.mockwebserver.MockResponse;

import static backend.Store.bool;
import static backend.Store.str;

/**
 * The endpoints of the final check (what the mechanic fixed: interventions, check results, tyre
 * replacements, tyre swaps), of the customer check-in on the tablet (the desk communication, its
 * page and the customer's answer) and of the QR log-in on another device. Like Endpoints, each
 * returns the envelope's data or throws ApiError.
 */
class FinalCheckEndpoints {
    private final Store store;
    private final Sockets sockets;
    private final SecureRandom random = new SecureRandom();

    FinalCheckEndpoints(Store store, Sockets sockets) {
        this.store = store;
        this.sockets = sockets;
    }

    private static JsonArray array(JsonObject row, String field) {
        if (!row.has(field) || !row.get(field).isJsonArray()) row.add(field, new JsonArray());
        return row.getAsJsonArray(field);
    }

    // --- final check ---

    /**
     * appointments/update with "interventions": [{"id", "mechanic_notes", "mechanic_fixed",
     * "images": [url], "videos": [url]}] (the final check's body): every id must be an intervention
     * of the appointment. After the update of Endpoints (km, status) the interventions take the
     * notes and the fixed flag; their new photos and videos join the appointment's
     * final_check_images / final_check_videos with intervention_index = the position in the list
     * (the app sends the interventions in the order of its final check items). The location's
     * web sockets get the updated interventions as an InterventionUpdatedMessage.
     */
    JsonElement updateAppointment(Req r, Endpoints endpoints) {
        if (!r.has("interventions")) return endpoints.updateAppointment(r);
        JsonObject appointment = store.visibleAppointment(r.user, r.id("id"));
        JsonArray sent = r.body.getAsJsonArray("interventions");
        JsonObject[] targets = new JsonObject[sent.size()];
        for (int i = 0; i < sent.size(); i++) {
            JsonObject item = sent.get(i).getAsJsonObject();
            for (JsonElement e : array(appointment, "interventions")) {
                if (item.has("id") && e.getAsJsonObject().get("id").getAsInt() == item.get("id").getAsInt()) targets[i] = e.getAsJsonObject();
            }
            if (targets[i] == null) throw new ApiError(400, "intervention " + item.get("id") + " is not one of appointment " + appointment.get("id"));
        }
        endpoints.updateAppointment(r);
        for (int i = 0; i < sent.size(); i++) {
            JsonObject item = sent.get(i).getAsJsonObject();
            if (item.has("mechanic_notes")) targets[i].add("mechanic_notes", item.get("mechanic_notes"));
            if (item.has("mechanic_fixed")) targets[i].addProperty("mechanic_fixed", item.get("mechanic_fixed").getAsBoolean());
            for (String kind : new String[]{"images", "videos"}) {
                if (!item.has(kind)) continue;
                for (JsonElement url : item.getAsJsonArray(kind)) {
                    JsonObject file = new JsonObject();
                    file.add("url", url);
                    file.addProperty("active", true);
                    file.addProperty("intervention_index", i);
                    if (kind.equals("videos")) file.addProperty("is_final_check", true);
                    array(appointment, kind.equals("images") ? "final_check_images" : "final_check_videos").add(file);
                }
            }
        }
        appointment.addProperty("updated_on", Store.now());
        JsonArray updated = new JsonArray();
        for (JsonObject target : targets) updated.add(target.deepCopy());
        if (!updated.isEmpty()) {
            sockets.appointmentChanged(store.find("locations", "id", appointment.get("dealer_location_id").getAsInt()), appointment, "InterventionUpdatedMessage", updated);
        }
        return store.renderAppointment(appointment);
    }

    /**
     * The question result with this id in a check of one of the user's dealer's appointments, or
     * 404.
     */
    private JsonObject questionItem(Req r, int id) {
        for (JsonObject check : store.table("checks")) {
            JsonObject appointment = store.find("appointments", "id", check.get("appointment_id").getAsInt());
            if (appointment == null || !store.ofUsersDealer(r.user, appointment.get("dealer_location_id").getAsInt())) continue;
            for (JsonElement item : array(check, "question_items")) {
                if (item.getAsJsonObject().get("id").getAsInt() == id) return item.getAsJsonObject();
            }
        }
        throw new ApiError(404, "question result " + id + " not found");
    }

    /**
     * checks/update_question_item {"id", "mechanic_notes", "mechanic_fixed", "images": [{"url",
     * ...}], "videos": [url]}: the result takes the notes and the fixed flag; the photos and videos
     * are added to its own, marked as taken at the final check.
     */
    JsonElement updateQuestionItem(Req r) {
        JsonObject item = questionItem(r, r.id("id"));
        if (r.has("mechanic_notes")) item.add("mechanic_notes", r.body.get("mechanic_notes"));
        if (r.has("mechanic_fixed")) item.addProperty("mechanic_fixed", r.body.get("mechanic_fixed").getAsBoolean());
        if (r.has("images")) {
            for (JsonElement image : r.body.getAsJsonArray("images")) {
                JsonObject copy = image.getAsJsonObject().deepCopy();
                copy.addProperty("active", true);
                copy.addProperty("is_final_check", true);
                array(item, "images").add(copy);
            }
        }
        if (r.has("videos")) {
            for (JsonElement url : r.body.getAsJsonArray("videos")) {
                JsonObject video = new JsonObject();
                video.add("url", url);
                video.addProperty("active", true);
                video.addProperty("is_final_check", true);
                array(item, "video").add(video);
            }
        }
        return item.deepCopy();
    }

    /**
     * tyres/update_replacement {"tyre_replacement_id", "profile", "mechanic_fixed"}: a fitted
     * replacement tyre needs its tread depth (profile above 0).
     */
    JsonElement updateReplacement(Req r) {
        int id = r.id("tyre_replacement_id");
        JsonObject replacement = null;
        for (JsonObject check : store.table("checks")) {
            JsonObject appointment = store.find("appointments", "id", check.get("appointment_id").getAsInt());
            if (appointment == null || !store.ofUsersDealer(r.user, appointment.get("dealer_location_id").getAsInt())) continue;
            for (JsonElement item : array(check, "question_items")) {
                for (JsonElement t : array(item.getAsJsonObject(), "tyre_replacements")) {
                    if (t.getAsJsonObject().get("tyre_replacement_id").getAsInt() == id) replacement = t.getAsJsonObject();
                }
            }
        }
        if (replacement == null) throw new ApiError(404, "tyre replacement " + id + " not found");
        boolean fixed = r.has("mechanic_fixed") && r.body.get("mechanic_fixed").getAsBoolean();
        float profile = r.has("profile") ? r.body.get("profile").getAsFloat() : replacement.get("profile").getAsFloat();
        if (fixed && profile <= 0) throw new ApiError(400, "a fitted tyre needs a profile above 0");
        replacement.addProperty("profile", profile);
        replacement.addProperty("mechanic_fixed", fixed);
        replacement.addProperty("updated_on", Store.now());
        return replacement.deepCopy();
    }

    /**
     * cars/switch_tyres {"id": car id, "check_id", "car_tyres", "storage_tyres"}: the car's tyre
     * sets as the final check leaves them (storage_tyres null: nothing in storage). The check must
     * be one done on the car.
     */
    JsonElement switchTyres(Req r) {
        int carId = r.id("id");
        JsonObject car = store.find("cars", "id", carId);
        if (car == null || car.get("dealer_id").getAsInt() != r.user.get("dealer_id").getAsInt()) throw new ApiError(404, "car " + carId + " not found");
        JsonObject check = store.find("checks", "id", r.id("check_id"));
        JsonObject appointment = check == null ? null : store.find("appointments", "id", check.get("appointment_id").getAsInt());
        if (appointment == null || appointment.get("car_id").getAsInt() != carId) {
            throw new ApiError(400, "check " + r.body.get("check_id") + " was not done on car " + carId);
        }
        if (!r.has("car_tyres") || !r.body.get("car_tyres").isJsonObject()) throw new ApiError(400, "missing field car_tyres");
        car.add("on_car_tyres", r.body.get("car_tyres").deepCopy());
        if (r.has("storage_tyres")) car.add("in_storage_tyres", r.body.get("storage_tyres").deepCopy());
        else car.remove("in_storage_tyres");
        car.addProperty("updated_on", Store.now());
        return car.deepCopy();
    }

    // --- QR log-in on another device ---

    /**
     * qr/scan {"token", "appointment_id"}: the token of a QR code that another device shows
     * (qr_logins) logs that device in as this user, on this appointment. Each code works once.
     */
    JsonElement scanLoginQRCode(Req r) {
        String token = r.str("token");
        JsonObject login = null;
        for (JsonObject l : store.table("qr_logins")) {
            if (str(l, "token").equals(token)) login = l;
        }
        if (token == null || login == null) throw new ApiError(404, "unknown QR code");
        if (!str(login, "scanned_on").isEmpty()) throw new ApiError(410, "this QR code was used already");
        store.visibleAppointment(r.user, r.id("appointment_id"));
        login.addProperty("user_id", r.user.get("id").getAsInt());
        login.addProperty("appointment_id", r.id("appointment_id"));
        login.addProperty("scanned_on", Store.now());
        return login.deepCopy();
    }

    // --- customer check-in ---

    /**
     * receptionists/create {"appointment_id", "user_tablet_mode", "questions":
     * [{"question_result_id"}]}: a desk communication for the customer, keyed by a random
     * user_tablet_mode_key that the check-in page carries in its URL fragment. The questions must
     * be results of the appointment's checks.
     */
    JsonElement createCommunication(Req r) {
        JsonObject appointment = store.visibleAppointment(r.user, r.id("appointment_id"));
        JsonArray questions = r.has("questions") ? r.body.getAsJsonArray("questions") : new JsonArray();
        for (JsonElement q : questions) {
            int id = q.getAsJsonObject().get("question_result_id").getAsInt();
            boolean found = false;
            for (JsonObject check : store.table("checks")) {
                if (check.get("appointment_id").getAsInt() != appointment.get("id").getAsInt()) continue;
                for (JsonElement item : array(check, "question_items")) found |= item.getAsJsonObject().get("id").getAsInt() == id;
            }
            if (!found) throw new ApiError(400, "question result " + id + " is not one of appointment " + appointment.get("id"));
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        JsonObject communication = new JsonObject();
        communication.addProperty("id", store.nextId("desk_communications"));
        communication.add("appointment_id", appointment.get("id"));
        communication.addProperty("user_id", r.user.get("id").getAsInt());
        communication.addProperty("user_tablet_mode", bool(r.body, "user_tablet_mode"));
        communication.addProperty("user_tablet_mode_key", HexFormat.of().formatHex(bytes));
        communication.add("questions", questions.deepCopy());
        communication.addProperty("created_on", Store.now());
        store.add("desk_communications", communication);
        return communication.deepCopy();
    }

    /**
     * customers/set_answer {"key", "customer_name", "agreed", "user_tablet_mode"?} (public: the key
     * is the customer's access): the customer's answer, once per communication. A communication
     * made for the tablet takes its answer only with "user_tablet_mode": true; the appointment is
     * then marked check_in_com_answered.
     */
    JsonElement setAnswer(Req r) {
        String key = r.str("key");
        JsonObject communication = null;
        for (JsonObject c : store.table("desk_communications")) {
            if (str(c, "user_tablet_mode_key").equals(key)) communication = c;
        }
        if (key == null || communication == null) throw new ApiError(404, "unknown check-in");
        if (communication.has("answer")) throw new ApiError(409, "this check-in was answered already");
        if (bool(communication, "user_tablet_mode") && !bool(r.body, "user_tablet_mode")) {
            throw new ApiError(400, "a tablet check-in is answered in tablet mode");
        }
        if (r.str("customer_name") == null || r.str("customer_name").trim().isEmpty()) throw new ApiError(400, "customer_name is required");
        if (!r.has("agreed")) throw new ApiError(400, "missing field agreed");
        JsonObject answer = r.body.deepCopy();
        answer.remove("key");
        answer.addProperty("answered_on", Store.now());
        communication.add("answer", answer);
        JsonObject appointment = store.find("appointments", "id", communication.get("appointment_id").getAsInt());
        appointment.addProperty("check_in_com_answered", true);
        appointment.addProperty("updated_on", Store.now());
        return communication.deepCopy();
    }

    /**
     * The check-in page (GET /desk/deskcheckin/, the key in the fragment): the customer types a
     * name, agrees or not, and the page posts the answer to ../v1/customers/set_answer.
     */
    static MockResponse checkInPage() {
        String page = "<!DOCTYPE html>\n"
                + "<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">\n"
                + "<title>Check-in</title></head><body>\n"
                + "<h1>Check-in</h1>\n"
                + "<p>Please check the work we agreed on and confirm with your name.</p>\n"
                + "<form id=\"answer\">\n"
                + "<label>Name <input id=\"name\" autocomplete=\"name\"></label><br>\n"
                + "<label><input id=\"agreed\" type=\"checkbox\"> I agree with the work and the prices</label><br>\n"
                + "<button type=\"submit\">Send</button>\n"
                + "</form>\n"
                + "<p id=\"message\"></p>\n"
                + "<script>\n"
                + "document.getElementById('answer').addEventListener('submit', function (event) {\n"
                + "  event.preventDefault();\n"
                + "  var body = JSON.stringify({key: location.hash.substring(1),\n"
                + "    customer_name: document.getElementById('name').value,\n"
                + "    agreed: document.getElementById('agreed').checked});\n"
                + "  fetch('../v1/customers/set_answer', {method: 'POST',\n"
                + "    headers: {'Content-Type': 'application/json'}, body: body})\n"
                + "    .then(function (response) { return response.json(); })\n"
                + "    .then(function (json) { document.getElementById('message').textContent =\n"
                + "      json.errors ? json.errors.join(', ') : 'Thank you!'; });\n"
                + "});\n"
                + "</script>\n"
                + "</body></html>\n";
        return new MockResponse()
                .setResponseCode(200)
                .setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody(page);
    }
}
