package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer.ApiError;
import backend.BackendServer.Req;

import static backend.Store.bool;
import static backend.Store.str;

/**
 * The endpoints of checklists and car checks: starting a check, the checklist with its question
 * groups, the mechanic's assigned count, the check itself and the note it adds to a pin. Like
 * Endpoints, each returns the envelope's data or throws ApiError.
 */
class CheckEndpoints {
    /** Appointment statuses: check started, car check done, intake done, car ready. */
    private static final int CHECK_STARTED = 10, CHECK_DONE = 2, INTAKE_DONE = 7, CAR_READY = 5;

    private final Store store;

    CheckEndpoints(Store store) {
        this.store = store;
    }

    /**
     * An active checklist of one of the appointment's dealer locations (any location of the user's
     * dealer when locationId is 0).
     */
    private JsonObject visibleChecklist(Req r, int id, int locationId) {
        JsonObject checklist = store.find("checklists", "id", id);
        boolean visible = false;
        if (checklist != null && bool(checklist, "active")) {
            for (JsonElement l : checklist.getAsJsonArray("dealer_location_ids")) {
                visible |= locationId == 0 ? store.ofUsersDealer(r.user, l.getAsInt()) : l.getAsInt() == locationId;
            }
        }
        if (!visible) throw new ApiError(404, "checklist " + id + " not found");
        return checklist;
    }

    /**
     * Sets the appointment's status and adds it to status_history, with the checklist that set it.
     */
    private void setStatus(Req r, JsonObject appointment, int identifier, int checklistId) {
        JsonObject entry = store.status(identifier).deepCopy();
        store.stampStatus(entry, r.user);
        entry.addProperty("sa_remarks", "");
        entry.addProperty("checklist_id", checklistId);
        if (!appointment.has("status_history")) appointment.add("status_history", new JsonArray());
        appointment.getAsJsonArray("status_history").add(entry);
        appointment.addProperty("appointment_status_identifier", identifier);
        appointment.addProperty("updated_on", Store.now());
    }

    /**
     * {"dealer_location_id", "user_id"} -> {"count"}: the appointments of the location assigned
     * to that mechanic that are not ready yet.
     */
    JsonElement assignedCount(Req r) {
        int locationId = r.id("dealer_location_id");
        int userId = r.id("user_id");
        if (!store.ofUsersDealer(r.user, locationId)) throw new ApiError(404, "location " + locationId + " not found");
        int count = 0;
        for (JsonObject a : store.table("appointments")) {
            if (a.get("dealer_location_id").getAsInt() == locationId && a.has("assigned_mechanic_id")
                    && !a.get("assigned_mechanic_id").isJsonNull() && a.get("assigned_mechanic_id").getAsInt() == userId
                    && a.get("appointment_status_identifier").getAsInt() != CAR_READY) count++;
        }
        JsonObject data = new JsonObject();
        data.addProperty("count", count);
        return data;
    }

    /**
     * {"id", "checklist_id"}: the user starts the checklist on the appointment. The status becomes
     * "check started" with the user as initiator; a location whose day planner assigns work orders
     * when a check starts assigns the appointment to the user. 409 while another user's check runs
     * and is not paused.
     */
    JsonElement initiateCheck(Req r) {
        JsonObject appointment = store.visibleAppointment(r.user, r.id("id"));
        int locationId = appointment.get("dealer_location_id").getAsInt();
        JsonObject checklist = visibleChecklist(r, r.id("checklist_id"), locationId);
        if (appointment.get("appointment_status_identifier").getAsInt() == CHECK_STARTED
                && str(appointment, "check_paused_at").isEmpty()
                && !str(appointment, "check_initiator_email").equals(str(r.user, "email"))) {
            throw new ApiError(409, "a check by " + str(appointment, "check_initiator_name") + " is in progress");
        }
        appointment.addProperty("car_check_started", true);
        appointment.addProperty("check_initiator_email", str(r.user, "email"));
        appointment.addProperty("check_initiator_name", str(r.user, "first_name"));
        appointment.addProperty("check_paused_at", "");
        JsonObject location = store.find("locations", "id", locationId);
        if (bool(location, "is_dayplanner_enabled") && bool(location, "automatically_assign_wo_when_check_started")) {
            appointment.addProperty("assigned_mechanic_id", r.user.get("id").getAsInt());
        }
        setStatus(r, appointment, CHECK_STARTED, checklist.get("id").getAsInt());
        return store.renderAppointment(appointment);
    }

    /**
     * {"id"} (?embed=question_group) -> the checklist with its question groups and questions.
     */
    JsonElement checklist(Req r) {
        JsonObject checklist = visibleChecklist(r, r.id("id"), 0).deepCopy();
        checklist.remove("dealer_location_ids");
        return checklist;
    }

    /**
     * {"appointment_id", "checklist_id", "question_items": [...], "purpose", "intervention_id",
     * "no_status_update", "version", "duration", "retry"?} -> the stored check. Each question item
     * gets its own result id; its "videos" (URLs) are kept as "video" objects too. Unless
     * no_status_update, the appointment's status becomes "car check done" ("intake done" for an
     * intake checklist).
     */
    JsonElement createCheck(Req r) {
        JsonObject appointment = store.visibleAppointment(r.user, r.id("appointment_id"));
        JsonObject checklist = visibleChecklist(r, r.id("checklist_id"), appointment.get("dealer_location_id").getAsInt());
        if (!r.has("question_items") || !r.body.get("question_items").isJsonArray()) {
            throw new ApiError(400, "missing field question_items");
        }

        int nextItemId = 0;
        for (JsonObject c : store.table("checks")) {
            if (!c.has("question_items")) continue;
            for (JsonElement item : c.getAsJsonArray("question_items")) {
                if (item.getAsJsonObject().has("id")) nextItemId = Math.max(nextItemId, item.getAsJsonObject().get("id").getAsInt());
            }
        }
        JsonArray items = new JsonArray();
        for (JsonElement e : r.body.getAsJsonArray("question_items")) {
            if (!e.isJsonObject()) throw new ApiError(400, "question_items must hold objects");
            JsonObject item = e.getAsJsonObject().deepCopy();
            item.addProperty("id", ++nextItemId);
            item.addProperty("completed", true);
            JsonArray video = new JsonArray();
            if (item.has("videos") && item.get("videos").isJsonArray()) {
                for (JsonElement url : item.getAsJsonArray("videos")) {
                    JsonObject v = new JsonObject();
                    v.add("url", url);
                    video.add(v);
                }
            }
            item.add("video", video);
            items.add(item);
        }

        JsonObject check = r.body.deepCopy();
        check.addProperty("id", store.nextId("checks"));
        check.add("question_items", items);
        check.addProperty(r.user.get("role_id").getAsInt() == 60 ? "mechanic_id" : "receptionist_id", r.user.get("id").getAsInt());
        check.addProperty("created_on", Store.now());
        store.add("checks", check);

        if (!bool(r.body, "no_status_update")) {
            appointment.addProperty("car_check_started", false);
            setStatus(r, appointment, checklist.get("checklist_type").getAsInt() == 1 ? INTAKE_DONE : CHECK_DONE, checklist.get("id").getAsInt());
        }
        return check.deepCopy();
    }

    /**
     * {"id": pin id, "note"} or {"intervention_id" | "question_result_id", "note", "attachments"?,
     * "visible_mechanic"?, "support_status"?} -> the new pin: a note added to the history of the
     * pinned intervention (or question result), with the fields of the pin before it.
     */
    JsonElement addPinNote(Req r) {
        String note = r.str("note");
        if (note == null || note.isEmpty()) throw new ApiError(400, "missing field note");
        int pinId = r.has("id") ? r.id("id") : 0;
        int interventionId = r.has("intervention_id") ? r.id("intervention_id") : 0;
        int questionResultId = r.has("question_result_id") ? r.id("question_result_id") : 0;

        JsonObject holder = null;
        JsonObject appointment = null;
        for (JsonObject a : store.table("appointments")) {
            if (!store.ofUsersDealer(r.user, a.get("dealer_location_id").getAsInt()) || !a.has("interventions")) continue;
            for (JsonElement e : a.getAsJsonArray("interventions")) {
                JsonObject i = e.getAsJsonObject();
                if (i.get("id").getAsInt() == interventionId || (pinId > 0 && hasPin(i, pinId))) {
                    holder = i;
                    appointment = a;
                }
            }
        }
        boolean onIntervention = holder != null;
        if (holder == null && questionResultId > 0) {
            for (JsonObject c : store.table("checks")) {
                JsonObject a = store.find("appointments", "id", c.get("appointment_id").getAsInt());
                if (a == null || !store.ofUsersDealer(r.user, a.get("dealer_location_id").getAsInt()) || !c.has("question_items")) continue;
                for (JsonElement e : c.getAsJsonArray("question_items")) {
                    JsonObject item = e.getAsJsonObject();
                    if (item.has("id") && item.get("id").getAsInt() == questionResultId) holder = item;
                }
            }
        }
        if (holder == null) throw new ApiError(404, "no pin, intervention or question result to add the note to");

        if (!holder.has("pin_history")) holder.add("pin_history", new JsonArray());
        JsonArray history = holder.getAsJsonArray("pin_history");
        // The new pin keeps the fields of the pin before it (type, warranty type, status, numbers).
        JsonObject pin = history.isEmpty() ? new JsonObject() : history.get(history.size() - 1).getAsJsonObject().deepCopy();
        pin.addProperty("id", Math.max(maxPinId(), pinId) + 1);
        if (history.isEmpty()) pin.addProperty("pin_type_id", 1);
        pin.addProperty("note", note);
        pin.addProperty("visible_mechanic", !r.has("visible_mechanic") || bool(r.body, "visible_mechanic"));
        if (onIntervention) pin.add("intervention_id", holder.get("id"));
        if (questionResultId > 0) pin.addProperty("question_result_id", questionResultId);
        pin.add("note_attachments", r.has("attachments") ? r.body.get("attachments").deepCopy() : new JsonArray());
        if (r.has("support_status")) pin.add("support_status", r.body.get("support_status"));
        pin.addProperty("user_id", r.user.get("id").getAsInt());
        pin.addProperty("created_on", Store.now());
        history.add(pin);
        holder.addProperty("pinned", true);
        if (appointment != null) appointment.addProperty("updated_on", Store.now());
        return pin.deepCopy();
    }

    /**
     * The highest pin id in the pin histories of the interventions and the question results.
     */
    private int maxPinId() {
        List<JsonObject> holders = new ArrayList<>();
        for (JsonObject a : store.table("appointments")) {
            if (a.has("interventions")) for (JsonElement e : a.getAsJsonArray("interventions")) holders.add(e.getAsJsonObject());
        }
        for (JsonObject c : store.table("checks")) {
            if (c.has("question_items")) for (JsonElement e : c.getAsJsonArray("question_items")) holders.add(e.getAsJsonObject());
        }
        int max = 0;
        for (JsonObject holder : holders) {
            if (!holder.has("pin_history")) continue;
            for (JsonElement p : holder.getAsJsonArray("pin_history")) max = Math.max(max, pinId(p.getAsJsonObject()));
        }
        return max;
    }

    /**
     * A pin's id, or its pin_id when it has none (as model/Pin reads it).
     */
    private static int pinId(JsonObject pin) {
        return pin.has("id") ? pin.get("id").getAsInt() : pin.has("pin_id") ? pin.get("pin_id").getAsInt() : 0;
    }

    private static boolean hasPin(JsonObject intervention, int pinId) {
        if (!intervention.has("pin_history")) return false;
        for (JsonElement p : intervention.getAsJsonArray("pin_history")) {
            if (pinId(p.getAsJsonObject()) == pinId) return true;
        }
        return false;
    }
}
