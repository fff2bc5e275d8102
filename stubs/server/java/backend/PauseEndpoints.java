package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import backend.BackendServer.ApiError;
import backend.BackendServer.Req;

import static backend.Store.str;

/**
 * Paused checks (ClaireServiceV2.pauseCheck, pauseResumedCheck, resumePausedCheck): the tablet
 * uploads the check's progress file (uploadUnfinishedChecks, kept like the questions' files by
 * MediaEndpoints) and sends its URL; the table "unfinished_checks" keeps one paused check per
 * appointment, {"id", "appointment_id", "checklist_id", "url", "user_id", "paused_at",
 * "resumed_at"}. While it is there the checklist of the location's list carries it as
 * "unfinished_check" {"url"} (model.UnfinishedCheck) for that appointment; the stored check of
 * that checklist removes it. The appointment keeps the status "check started" and gets
 * check_paused_at while the check is paused.
 */
class PauseEndpoints {
    private final Store store;

    PauseEndpoints(Store store) {
        this.store = store;
    }

    /**
     * The paused check of the appointment; 404 when there is none.
     */
    private JsonObject unfinished(int appointmentId) {
        JsonObject row = store.find("unfinished_checks", "appointment_id", appointmentId);
        if (row == null) throw new ApiError(404, "no paused check for appointment " + appointmentId);
        return row;
    }

    /**
     * {"appointment_id", "checklist_id", "url"} -> the paused check, replacing an earlier one of
     * the appointment. 400 when the URL is not one of the uploaded files.
     */
    JsonElement pauseCheck(Req r) {
        JsonObject appointment = store.visibleAppointment(r.user, r.id("appointment_id"));
        int checklistId = r.id("checklist_id");
        if (store.find("checklists", "id", checklistId) == null) throw new ApiError(404, "checklist " + checklistId + " not found");
        String url = r.str("url");
        boolean uploaded = false;
        for (JsonObject file : store.table("files")) uploaded |= str(file, "url").equals(url);
        if (!uploaded) throw new ApiError(400, "url is not an uploaded progress file: " + url);

        store.table("unfinished_checks").removeIf(u -> u.get("appointment_id").getAsInt() == appointment.get("id").getAsInt());
        JsonObject row = new JsonObject();
        row.addProperty("id", store.nextId("unfinished_checks"));
        row.add("appointment_id", appointment.get("id"));
        row.addProperty("checklist_id", checklistId);
        row.addProperty("url", url);
        row.add("user_id", r.user.get("id"));
        row.addProperty("paused_at", Store.now());
        row.addProperty("resumed_at", "");
        store.add("unfinished_checks", row);
        appointment.addProperty("check_paused_at", Store.now());
        appointment.addProperty("updated_on", Store.now());
        return row.deepCopy();
    }

    /**
     * {"appointment_id"}: the user takes up the paused check; it is no longer paused and the
     * user is its initiator. 404 when the appointment has no paused check.
     */
    JsonElement resumePausedCheck(Req r) {
        JsonObject appointment = store.visibleAppointment(r.user, r.id("appointment_id"));
        JsonObject row = unfinished(appointment.get("id").getAsInt());
        row.addProperty("resumed_at", Store.now());
        row.add("user_id", r.user.get("id"));
        appointment.addProperty("check_paused_at", "");
        appointment.addProperty("check_initiator_email", str(r.user, "email"));
        appointment.addProperty("check_initiator_name", str(r.user, "first_name"));
        appointment.addProperty("updated_on", Store.now());
        return row.deepCopy();
    }

    /**
     * {"appointment_id"}: a resumed check is left unchanged; it is paused again with its progress
     * file. 404 when the appointment has no paused check.
     */
    JsonElement pauseResumedCheck(Req r) {
        JsonObject appointment = store.visibleAppointment(r.user, r.id("appointment_id"));
        JsonObject row = unfinished(appointment.get("id").getAsInt());
        row.addProperty("paused_at", Store.now());
        appointment.addProperty("check_paused_at", Store.now());
        appointment.addProperty("updated_on", Store.now());
        return row.deepCopy();
    }

    /**
     * The location's answer with embedded checklists (locations/details?embed=checklist): the
     * checklist of the appointment's paused check gets "unfinished_check" {"url"}.
     */
    JsonElement withUnfinishedChecks(Req r, JsonElement location) {
        JsonObject data = location.getAsJsonObject();
        if (!r.has("appointment_id") || !data.has("checklists")) return data;
        JsonObject row = store.find("unfinished_checks", "appointment_id", r.id("appointment_id"));
        if (row == null) return data;
        for (JsonElement c : data.getAsJsonArray("checklists")) {
            if (c.getAsJsonObject().get("id").getAsInt() == row.get("checklist_id").getAsInt()) {
                JsonObject unfinished = new JsonObject();
                unfinished.add("url", row.get("url"));
                c.getAsJsonObject().add("unfinished_check", unfinished);
            }
        }
        return data;
    }

    /**
     * The stored check (checks/create) ends the paused check of its appointment and checklist.
     */
    JsonElement checkStored(JsonElement check) {
        JsonObject c = check.getAsJsonObject();
        store.table("unfinished_checks").removeIf(u -> u.get("appointment_id").getAsInt() == c.get("appointment_id").getAsInt()
                && u.get("checklist_id").getAsInt() == c.get("checklist_id").getAsInt());
        return check;
    }
}
