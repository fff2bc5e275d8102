package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Locale;

import backend.BackendServer.ApiError;
import backend.BackendServer.Req;

import static backend.Store.bool;
import static backend.Store.str;

/**
 * The car overview's endpoints (activity/CarOverviewActivity and its dialogs): the oil norm
 * (CarService.vehicleOilNorm) and the service box (DealerService.getServiceBox), both looked up
 * by the car's licence plate in the tables oil_norms and service_boxes; the car's profile picture
 * (ClaireServiceV2.carUpdateRequest); and the appointment's attachment note
 * (AppointmentService.create/updateAppointmentAttachment), which the location's web sockets hear
 * about as AppointmentNoteCreatedMessage / AppointmentNoteUpdatedMessage. The service desk's web
 * client deletes notes (the app never does); the sockets then get AppointmentNoteDeletedMessage.
 */
class OverviewEndpoints {
    private final Store store;
    private final Sockets sockets;

    OverviewEndpoints(Store store, Sockets sockets) {
        this.store = store;
        this.sockets = sockets;
    }

    private JsonObject visibleCar(Req r, int id) {
        JsonObject car = store.find("cars", "id", id);
        if (car == null || car.get("dealer_id").getAsInt() != r.user.get("dealer_id").getAsInt()) {
            throw new ApiError(404, "car " + id + " not found");
        }
        return car;
    }

    /**
     * The row of a table whose "kenteken" is the plate (dashes and case ignored), or null.
     */
    private JsonObject byPlate(String table, String plate) {
        for (JsonObject row : store.table(table)) {
            if (plateKey(str(row, "kenteken")).equals(plateKey(plate))) return row;
        }
        return null;
    }

    private static String plateKey(String plate) {
        return plate.toUpperCase(Locale.ROOT).replace("-", "").replace(" ", "");
    }

    // --- look-ups by licence plate ---

    /**
     * {"car_id"} -> {"vin", "unit", "fix": {"amount", "oilNorm": [...]}, "flexible": {...}}: the
     * oil norm of the car's plate; without one only the VIN. 403 when the car's dealer does not
     * have the oil norm (is_pon_oil_enabled).
     */
    JsonElement oilNorm(Req r) {
        JsonObject car = visibleCar(r, r.id("car_id"));
        JsonObject dealer = store.find("dealers", "id", car.get("dealer_id").getAsInt());
        if (dealer == null || !bool(dealer, "is_pon_oil_enabled")) {
            throw new ApiError(403, "the oil norm is not enabled for dealer " + car.get("dealer_id"));
        }
        JsonObject data = new JsonObject();
        data.addProperty("vin", str(car, "vin_nr"));
        JsonObject norm = byPlate("oil_norms", str(car, "reg_nr"));
        if (norm != null) {
            for (String key : new String[]{"unit", "fix", "flexible"}) {
                if (norm.has(key)) data.add(key, norm.get(key).deepCopy());
            }
        }
        return data;
    }

    /**
     * {"location_id", "car_id"} -> {"redirect_url", "button_label"} of the car's plate; {} when
     * the service box has nothing for it.
     */
    JsonElement serviceBox(Req r) {
        int locationId = r.id("location_id");
        if (!store.ofUsersDealer(r.user, locationId)) throw new ApiError(404, "location " + locationId + " not found");
        JsonObject car = visibleCar(r, r.id("car_id"));
        JsonObject box = byPlate("service_boxes", str(car, "reg_nr"));
        JsonObject data = new JsonObject();
        if (box != null) {
            for (String key : new String[]{"redirect_url", "button_label"}) {
                if (box.has(key)) data.add(key, box.get(key).deepCopy());
            }
        }
        return data;
    }

    // --- the car ---

    /**
     * PUT {"id", "profile_picture"}: stores the car's new profile picture URL -> the car.
     */
    JsonElement updateCar(Req r) {
        JsonObject car = visibleCar(r, r.id("id"));
        String picture = r.str("profile_picture");
        if (picture == null) throw new ApiError(400, "missing field profile_picture");
        car.addProperty("profile_picture", picture);
        car.addProperty("updated_on", Store.now());
        return car.deepCopy();
    }

    // --- the appointment's attachments: its note of type 6 ---

    /**
     * {"appointment_id", "note"?, "attachments": [{"name", "url", "type", "created_on"}, ...]}:
     * a new attachment note (type 6, visible to the mechanic) on the appointment -> the note.
     */
    JsonElement createAttachmentNote(Req r) {
        JsonObject appointment = store.visibleAppointment(r.user, r.id("appointment_id"));
        JsonObject note = new JsonObject();
        note.addProperty("id", nextNoteId());
        note.add("appointment_id", appointment.get("id"));
        note.addProperty("appointment_note_type_id", 6);
        note.addProperty("note", r.str("note") == null ? "" : r.str("note"));
        note.addProperty("visible_for_mechanic", true);
        note.add("attachments", attachments(r));
        note.add("user", author(r));
        note.addProperty("created_on", Store.now());
        note.addProperty("updated_on", Store.now());
        if (!appointment.has("notes")) appointment.add("notes", new JsonArray());
        appointment.getAsJsonArray("notes").add(note);
        appointment.addProperty("updated_on", Store.now());
        announce(appointment, "AppointmentNoteCreatedMessage", note);
        return note.deepCopy();
    }

    /**
     * {"appointment_note_id", "note"?, "attachments": [...]}: the note's attachments become the
     * given list -> the note.
     */
    JsonElement updateAttachmentNote(Req r) {
        int noteId = r.id("appointment_note_id");
        for (JsonObject appointment : store.table("appointments")) {
            if (!appointment.has("notes") || !store.ofUsersDealer(r.user, appointment.get("dealer_location_id").getAsInt())) continue;
            for (JsonElement e : appointment.getAsJsonArray("notes")) {
                JsonObject note = e.getAsJsonObject();
                if (note.get("id").getAsInt() != noteId) continue;
                if (note.get("appointment_note_type_id").getAsInt() != 6) throw new ApiError(400, "note " + noteId + " is not an attachment note");
                note.add("attachments", attachments(r));
                if (r.str("note") != null) note.addProperty("note", r.str("note"));
                note.add("updated_by", author(r));
                note.addProperty("updated_on", Store.now());
                appointment.addProperty("updated_on", Store.now());
                announce(appointment, "AppointmentNoteUpdatedMessage", note);
                return note.deepCopy();
            }
        }
        throw new ApiError(404, "note " + noteId + " not found");
    }

    /**
     * {"id"}: the service desk deletes the note from its appointment and the location's sockets
     * get AppointmentNoteDeletedMessage with the note's id as the update -> the deleted note.
     */
    JsonElement deleteNote(Req r) {
        int noteId = r.id("id");
        for (JsonObject appointment : store.table("appointments")) {
            if (!appointment.has("notes") || !store.ofUsersDealer(r.user, appointment.get("dealer_location_id").getAsInt())) continue;
            JsonArray notes = appointment.getAsJsonArray("notes");
            for (int i = 0; i < notes.size(); i++) {
                if (notes.get(i).getAsJsonObject().get("id").getAsInt() != noteId) continue;
                JsonElement note = notes.remove(i);
                appointment.addProperty("updated_on", Store.now());
                JsonObject location = store.find("locations", "id", appointment.get("dealer_location_id").getAsInt());
                sockets.appointmentChanged(location, appointment, "AppointmentNoteDeletedMessage", new JsonPrimitive(noteId));
                return note;
            }
        }
        throw new ApiError(404, "note " + noteId + " not found");
    }

    /**
     * The body's attachments, each with a name and a URL, keeping id, type, name, url,
     * username and created_on; 400 when the list is missing or empty.
     */
    private JsonArray attachments(Req r) {
        if (!r.has("attachments") || !r.body.get("attachments").isJsonArray() || r.body.getAsJsonArray("attachments").isEmpty()) {
            throw new ApiError(400, "missing field attachments");
        }
        JsonArray attachments = new JsonArray();
        for (JsonElement e : r.body.getAsJsonArray("attachments")) {
            JsonObject sent = e.getAsJsonObject();
            if (str(sent, "url").isEmpty() || str(sent, "name").isEmpty()) throw new ApiError(400, "an attachment needs a name and a url");
            JsonObject a = new JsonObject();
            for (String key : new String[]{"id", "type", "name", "url", "username", "created_on"}) {
                if (sent.has(key)) a.add(key, sent.get(key).deepCopy());
            }
            if (!a.has("created_on")) a.addProperty("created_on", Store.now());
            if (!a.has("username")) a.addProperty("username", str(r.user, "first_name") + " " + str(r.user, "last_name"));
            attachments.add(a);
        }
        return attachments;
    }

    private int nextNoteId() {
        int max = 0;
        for (JsonObject appointment : store.table("appointments")) {
            if (!appointment.has("notes")) continue;
            for (JsonElement e : appointment.getAsJsonArray("notes")) max = Math.max(max, e.getAsJsonObject().get("id").getAsInt());
        }
        return max + 1;
    }

    private static JsonObject author(Req r) {
        JsonObject user = new JsonObject();
        for (String key : new String[]{"id", "first_name", "last_name", "email"}) user.add(key, r.user.get(key));
        return user;
    }

    /**
     * Sends {"appointment_id", "car_id", "update": note} to the appointment location's sockets.
     */
    private void announce(JsonObject appointment, String topic, JsonObject note) {
        JsonObject body = new JsonObject();
        body.add("appointment_id", appointment.get("id"));
        body.add("car_id", appointment.get("car_id"));
        body.add("update", note.deepCopy());
        JsonObject location = store.find("locations", "id", appointment.get("dealer_location_id").getAsInt());
        sockets.broadcast("location-" + str(location, "notifier_key"), topic, body);
    }
}
