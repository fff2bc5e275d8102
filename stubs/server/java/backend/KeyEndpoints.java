package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;

import backend.BackendServer.ApiError;
import backend.BackendServer.Req;

import static backend.Store.bool;
import static backend.Store.str;

/**
 * The key lockers: the keylocker (KeylockerService, its terminal shows a QR code that the app
 * scans), the sharebox cabinets (ShareboxService) and the ACSES lockers (AcsesService, opened with
 * a PIN). The lockers are the tables keylockers (slots 1..slots), sharebox_cabinets (lockers
 * 1..lockers) and acses_lockers (one key each); the table keys holds every key put in one of them:
 * "direction" is "drop" (the customer's key, for the workshop) or "drop_back" (for the customer,
 * with the contact told to collect it), and "taken_at" is set when it leaves the locker. The
 * handed-out ACSES PINs are kept in acses_pins. Every change is also written to the appointment's
 * key fields (key_*, sharebox_key_*, acses_key_*), which the app reads, and sent to the location's
 * web sockets as an AppointmentUpdatedMessage. There is no ACSES terminal here, so a key counts as
 * taken out of an ACSES locker when its PIN is handed out. Callers need is_keylocker_allowed, and
 * the appointment's location must have the locker system enabled.
 */
class KeyEndpoints {
    private static final String KEYLOCKER = "keylocker";
    private static final String SHAREBOX = "sharebox";
    private static final String ACSES = "acses";
    private static final String DROP = "drop";
    private static final String DROP_BACK = "drop_back";

    private final Store store;
    private final Sockets sockets;
    private final SecureRandom random = new SecureRandom();

    KeyEndpoints(Store store, Sockets sockets) {
        this.store = store;
        this.sockets = sockets;
    }

    // --- keylocker (keylocker_api_url) ---

    /**
     * {"scan_request_key", "appointment_id", "assist"}: opens the keylocker's slot with the
     * appointment's key, the one the customer dropped in (assist false) or the one dropped back
     * for the customer (assist true).
     */
    JsonElement pickupScan(Req r) {
        JsonObject appointment = keyAppointment(r, r.id("appointment_id"), KEYLOCKER);
        JsonObject keylocker = scannedKeylocker(r, appointment);
        boolean assist = r.has("assist") && r.body.get("assist").getAsBoolean();
        JsonObject key = keyIn(appointment, KEYLOCKER, assist ? DROP_BACK : DROP);
        if (key == null || key.get("keylocker_id").getAsInt() != keylocker.get("id").getAsInt()) {
            throw new ApiError(400, "no key of appointment " + appointment.get("id") + " waiting in " + str(keylocker, "name"));
        }
        take(key, r);
        JsonObject update = new JsonObject();
        update.addProperty(assist ? "key_picked_up_back_at" : "key_picked_up_at", Store.now());
        record(appointment, update);
        return place(keylocker, key);
    }

    /**
     * {"scan_request_key", "appointment_id", "contact", "appointment_note_id"?}: puts the key in
     * the keylocker's first free slot for the contact to collect (the customer's or the note's
     * e-mail address or mobile number; a mobile number only when the dealer can send SMS).
     */
    JsonElement dropbackScan(Req r) {
        JsonObject appointment = keyAppointment(r, r.id("appointment_id"), KEYLOCKER);
        JsonObject keylocker = scannedKeylocker(r, appointment);
        checkCanDropBack(appointment);
        String contact = r.str("contact") == null ? "" : r.str("contact").trim();
        if (contact.isEmpty()) throw new ApiError(400, "missing field contact");
        if (!contact.contains("@") && !bool(dealerOf(appointment), "can_send_sms")) {
            throw new ApiError(400, "the dealer cannot send text messages: choose an e-mail address");
        }
        boolean known = false;
        if (r.has("appointment_note_id")) {
            JsonObject note = recipientNote(appointment, r.id("appointment_note_id"));
            known = contact.equals(str(note, "email")) || contact.equals(str(note, "phone_nr"));
        } else {
            JsonObject customer = customerOf(appointment);
            for (String field : new String[]{"email_private", "email_business", "tel_mobile_private", "tel_mobile_business"}) {
                known |= contact.equals(str(customer, field));
            }
        }
        if (!known) throw new ApiError(400, "contact " + contact + " is not one of the recipient's");

        int slot = 0;
        for (int s = 1; s <= keylocker.get("slots").getAsInt() && slot == 0; s++) {
            if (occupant(KEYLOCKER, "keylocker_id", keylocker.get("id").getAsInt(), "slot", s) == null) slot = s;
        }
        if (slot == 0) throw new ApiError(409, str(keylocker, "name") + " has no free slot");
        JsonObject key = newKey(r, appointment, KEYLOCKER, DROP_BACK);
        key.add("keylocker_id", keylocker.get("id"));
        key.addProperty("slot", slot);
        key.addProperty("contact", contact);
        store.add("keys", key);

        JsonObject update = new JsonObject();
        update.addProperty("key_dropped_back_at", Store.now());
        update.addProperty("key_dropped_back_in", str(keylocker, "name") + ", slot " + slot);
        record(appointment, update);
        return place(keylocker, key);
    }

    // --- sharebox (sharebox_api_url) ---

    /**
     * {"appointment_id"} -> {"cabinets"}: the cabinets at the appointment's location with a free
     * locker.
     */
    JsonElement listAvailableCabinets(Req r) {
        JsonObject appointment = keyAppointment(r, r.id("appointment_id"), SHAREBOX);
        JsonArray cabinets = new JsonArray();
        for (JsonObject cabinet : store.table("sharebox_cabinets")) {
            if (cabinet.get("dealer_location_id").getAsInt() == appointment.get("dealer_location_id").getAsInt()
                    && freeLocker(cabinet) > 0) {
                JsonObject c = new JsonObject();
                for (String field : new String[]{"cabinet_id", "location_id", "location", "location_serial_no"}) c.add(field, cabinet.get(field));
                cabinets.add(c);
            }
        }
        JsonObject data = new JsonObject();
        data.add("cabinets", cabinets);
        return data;
    }

    /**
     * {"appointment_id", "sharebox_location_id"}: opens the locker with the customer's key; the
     * typed id must be the serial number of the sharebox location that holds it.
     */
    JsonElement pickupKey(Req r) {
        return shareboxTake(r, DROP, "sharebox_key_picked_up_at");
    }

    /**
     * {"appointment_id", "sharebox_location_id"}: as pickupKey, for the key dropped back.
     */
    JsonElement assistPickUp(Req r) {
        return shareboxTake(r, DROP_BACK, "sharebox_key_picked_up_back_at");
    }

    private JsonElement shareboxTake(Req r, String direction, String takenField) {
        JsonObject appointment = keyAppointment(r, r.id("appointment_id"), SHAREBOX);
        JsonObject key = keyIn(appointment, SHAREBOX, direction);
        if (key == null) throw new ApiError(400, "no key of appointment " + appointment.get("id") + " waiting in a sharebox");
        JsonObject cabinet = store.find("sharebox_cabinets", "cabinet_id", key.get("cabinet_id").getAsInt());
        String typed = r.str("sharebox_location_id") == null ? "" : r.str("sharebox_location_id").trim();
        if (!typed.equals(str(cabinet, "location_serial_no"))) {
            throw new ApiError(400, "wrong sharebox location id: the key is at " + str(cabinet, "location"));
        }
        take(key, r);
        JsonObject update = new JsonObject();
        update.addProperty(takenField, Store.now());
        record(appointment, update);
        JsonObject data = new JsonObject();
        data.add("location", cabinet.get("location"));
        data.add("locker_no", key.get("locker_no"));
        return data;
    }

    /**
     * {"appointment_id", "location_id", "appointment_note_id"?}: puts the key in a free locker of
     * a cabinet at that sharebox location for the customer, or the note's recipient, who needs an
     * e-mail address or mobile number to get the code.
     */
    JsonElement dropKeyBack(Req r) {
        JsonObject appointment = keyAppointment(r, r.id("appointment_id"), SHAREBOX);
        int locationId = r.id("location_id");
        checkCanDropBack(appointment);
        JsonObject recipient = r.has("appointment_note_id") ? recipientNote(appointment, r.id("appointment_note_id")) : customerOf(appointment);
        boolean reachable = false;
        for (String field : new String[]{"email", "phone_nr", "email_private", "email_business", "tel_mobile_private", "tel_mobile_business"}) {
            reachable |= !str(recipient, field).isEmpty();
        }
        if (!reachable) throw new ApiError(400, "the recipient has no e-mail address or mobile number for the sharebox code");

        JsonObject cabinet = null;
        boolean known = false;
        for (JsonObject c : store.table("sharebox_cabinets")) {
            if (c.get("location_id").getAsInt() != locationId
                    || c.get("dealer_location_id").getAsInt() != appointment.get("dealer_location_id").getAsInt()) continue;
            known = true;
            if (cabinet == null && freeLocker(c) > 0) cabinet = c;
        }
        if (!known) throw new ApiError(404, "sharebox location " + locationId + " not found");
        if (cabinet == null) throw new ApiError(409, "sharebox location " + locationId + " has no free locker");
        JsonObject key = newKey(r, appointment, SHAREBOX, DROP_BACK);
        key.add("cabinet_id", cabinet.get("cabinet_id"));
        key.addProperty("locker_no", freeLocker(cabinet));
        if (r.has("appointment_note_id")) key.addProperty("appointment_note_id", r.id("appointment_note_id"));
        store.add("keys", key);

        JsonObject update = new JsonObject();
        update.addProperty("sharebox_key_dropped_back_at", Store.now());
        update.add("sharebox_key_dropped_back_in_location", cabinet.get("location"));
        appointment.add("sharebox_key_dropped_back_in_locker_no", key.get("locker_no"));
        record(appointment, update);
        JsonObject data = new JsonObject();
        data.add("location", cabinet.get("location"));
        data.add("locker_no", key.get("locker_no"));
        return data;
    }

    // --- ACSES (acses_api_url) ---

    /**
     * {"dealer_location_id"} -> {"lockers"}: the location's empty ACSES lockers (name, tablekey).
     */
    JsonElement listAvailableLockers(Req r) {
        int locationId = r.id("dealer_location_id");
        keyLocation(r, locationId, ACSES);
        JsonArray lockers = new JsonArray();
        for (JsonObject locker : store.table("acses_lockers")) {
            if (locker.get("dealer_location_id").getAsInt() == locationId
                    && occupant(ACSES, "tablekey", str(locker, "tablekey")) == null) {
                JsonObject l = new JsonObject();
                l.add("name", locker.get("name"));
                l.add("tablekey", locker.get("tablekey"));
                lockers.add(l);
            }
        }
        JsonObject data = new JsonObject();
        data.add("lockers", lockers);
        return data;
    }

    /**
     * {"appointment_id"} -> {"acses_pin"}: the PIN that opens the locker with the customer's key.
     */
    JsonElement acsesPickupKey(Req r) {
        return acsesTake(r, DROP, "acses_key_picked_up_at");
    }

    /**
     * {"appointment_id"} -> {"acses_pin"}: as acsesPickupKey, for the key dropped back.
     */
    JsonElement acsesAssistPickUp(Req r) {
        return acsesTake(r, DROP_BACK, "acses_key_picked_up_back_at");
    }

    private JsonElement acsesTake(Req r, String direction, String takenField) {
        JsonObject appointment = keyAppointment(r, r.id("appointment_id"), ACSES);
        JsonObject key = keyIn(appointment, ACSES, direction);
        if (key == null) throw new ApiError(400, "no key of appointment " + appointment.get("id") + " waiting in an ACSES locker");
        JsonObject pin = newPin(r, appointment, str(key, "tablekey"), direction.equals(DROP) ? "pickup" : "assist_pickup");
        take(key, r);
        JsonObject update = new JsonObject();
        update.addProperty(takenField, Store.now());
        record(appointment, update);
        return pinData(pin);
    }

    /**
     * {"appointment_id", "locker_system_id": tablekey, "appointment_note_id"?} -> {"acses_pin"}:
     * the PIN that opens that empty locker to put the key in for the customer, or the note's
     * recipient, who needs an e-mail address (ACSES mails the collection code).
     */
    JsonElement acsesDropKeyBack(Req r) {
        JsonObject appointment = keyAppointment(r, r.id("appointment_id"), ACSES);
        String tablekey = r.str("locker_system_id");
        JsonObject locker = null;
        for (JsonObject l : store.table("acses_lockers")) {
            if (str(l, "tablekey").equals(tablekey) && l.get("dealer_location_id").getAsInt() == appointment.get("dealer_location_id").getAsInt()) locker = l;
        }
        if (locker == null) throw new ApiError(404, "ACSES locker " + tablekey + " not found");
        checkCanDropBack(appointment);
        if (occupant(ACSES, "tablekey", tablekey) != null) throw new ApiError(409, str(locker, "name") + " is not empty");
        JsonObject recipient = r.has("appointment_note_id") ? recipientNote(appointment, r.id("appointment_note_id")) : customerOf(appointment);
        if (str(recipient, "email").isEmpty() && str(recipient, "email_private").isEmpty() && str(recipient, "email_business").isEmpty()) {
            throw new ApiError(400, "the recipient has no e-mail address for the ACSES code");
        }
        JsonObject key = newKey(r, appointment, ACSES, DROP_BACK);
        key.addProperty("tablekey", tablekey);
        if (r.has("appointment_note_id")) key.addProperty("appointment_note_id", r.id("appointment_note_id"));
        store.add("keys", key);
        JsonObject pin = newPin(r, appointment, tablekey, "drop_back");

        JsonObject update = new JsonObject();
        update.addProperty("acses_key_dropped_back_at", Store.now());
        update.add("acses_key_drop_back_in", locker.get("name"));
        record(appointment, update);
        return pinData(pin);
    }

    // --- shared rules ---

    /**
     * The appointment, when the user may use the key lockers, sees the appointment and its
     * location has the locker system on.
     */
    private JsonObject keyAppointment(Req r, int id, String system) {
        JsonObject appointment = store.find("appointments", "id", id);
        if (appointment == null || !store.ofUsersDealer(r.user, appointment.get("dealer_location_id").getAsInt())) {
            throw new ApiError(404, "appointment " + id + " not found");
        }
        keyLocation(r, appointment.get("dealer_location_id").getAsInt(), system);
        return appointment;
    }

    private JsonObject keyLocation(Req r, int locationId, String system) {
        if (!bool(r.user, "is_keylocker_allowed")) throw new ApiError(403, "the user may not use the key lockers");
        JsonObject location = store.find("locations", "id", locationId);
        if (location == null || !store.ofUsersDealer(r.user, locationId)) throw new ApiError(404, "location " + locationId + " not found");
        if (!bool(location, "is_" + system + "_enabled")) throw new ApiError(400, "location " + locationId + " has no " + system);
        return location;
    }

    /**
     * The keylocker whose QR code was scanned; it must stand at the appointment's location.
     */
    private JsonObject scannedKeylocker(Req r, JsonObject appointment) {
        String code = r.str("scan_request_key");
        JsonObject keylocker = null;
        for (JsonObject k : store.table("keylockers")) if (str(k, "scan_request_key").equals(code)) keylocker = k;
        if (keylocker == null) throw new ApiError(404, "the scanned code is not a keylocker's");
        if (keylocker.get("dealer_location_id").getAsInt() != appointment.get("dealer_location_id").getAsInt()) {
            throw new ApiError(400, str(keylocker, "name") + " is not at the appointment's location");
        }
        return keylocker;
    }

    /**
     * A key goes back only once, and not while one still waits to be picked up.
     */
    private void checkCanDropBack(JsonObject appointment) {
        for (String[] channel : new String[][]{{"key_dropped_at", "key_picked_up_at"},
                {"sharebox_key_dropped_at", "sharebox_key_picked_up_at"}, {"acses_key_dropped_at", "acses_key_picked_up_at"}}) {
            if (set(appointment, channel[0]) && !set(appointment, channel[1])) {
                throw new ApiError(400, "the key of appointment " + appointment.get("id") + " has not been picked up yet");
            }
        }
        for (String field : new String[]{"key_dropped_back_at", "sharebox_key_dropped_back_at", "acses_key_dropped_back_at"}) {
            if (set(appointment, field)) throw new ApiError(400, "the key of appointment " + appointment.get("id") + " was already dropped back");
        }
    }

    private static boolean set(JsonObject row, String field) {
        return row.has(field) && !row.get(field).isJsonNull();
    }

    /**
     * The key of the appointment that is still in a locker of the system, or null.
     */
    private JsonObject keyIn(JsonObject appointment, String system, String direction) {
        for (JsonObject key : store.table("keys")) {
            if (key.get("appointment_id").getAsInt() == appointment.get("id").getAsInt() && str(key, "system").equals(system)
                    && str(key, "direction").equals(direction) && !set(key, "taken_at")) return key;
        }
        return null;
    }

    /**
     * The key still in the locker identified by the field/value pairs, or null.
     */
    private JsonObject occupant(String system, Object... place) {
        for (JsonObject key : store.table("keys")) {
            if (!str(key, "system").equals(system) || set(key, "taken_at")) continue;
            boolean match = true;
            for (int i = 0; i < place.length; i += 2) match &= str(key, (String) place[i]).equals(String.valueOf(place[i + 1]));
            if (match) return key;
        }
        return null;
    }

    /**
     * The first empty locker number of a sharebox cabinet, or 0.
     */
    private int freeLocker(JsonObject cabinet) {
        for (int n = 1; n <= cabinet.get("lockers").getAsInt(); n++) {
            if (occupant(SHAREBOX, "cabinet_id", cabinet.get("cabinet_id").getAsInt(), "locker_no", n) == null) return n;
        }
        return 0;
    }

    private JsonObject newKey(Req r, JsonObject appointment, String system, String direction) {
        JsonObject key = new JsonObject();
        key.addProperty("id", store.nextId("keys"));
        key.add("appointment_id", appointment.get("id"));
        key.addProperty("system", system);
        key.addProperty("direction", direction);
        key.addProperty("placed_at", Store.now());
        key.add("placed_by", r.user.get("id"));
        return key;
    }

    private void take(JsonObject key, Req r) {
        key.addProperty("taken_at", Store.now());
        key.add("taken_by", r.user.get("id"));
    }

    private JsonObject place(JsonObject keylocker, JsonObject key) {
        JsonObject data = new JsonObject();
        data.add("keylocker", keylocker.get("name"));
        data.add("slot", key.get("slot"));
        return data;
    }

    /**
     * A note of the appointment naming another recipient (type 9, temporary driver).
     */
    private JsonObject recipientNote(JsonObject appointment, int noteId) {
        if (appointment.has("notes")) {
            for (JsonElement e : appointment.getAsJsonArray("notes")) {
                JsonObject note = e.getAsJsonObject();
                if (note.get("id").getAsInt() == noteId && note.get("appointment_note_type_id").getAsInt() == 9) return note;
            }
        }
        throw new ApiError(404, "recipient note " + noteId + " not found");
    }

    private JsonObject customerOf(JsonObject appointment) {
        JsonObject customer = appointment.has("customer_driver_id") ? store.find("customers", "id", appointment.get("customer_driver_id").getAsInt()) : null;
        return customer == null ? new JsonObject() : customer;
    }

    private JsonObject dealerOf(JsonObject appointment) {
        JsonObject location = store.find("locations", "id", appointment.get("dealer_location_id").getAsInt());
        return store.find("dealers", "id", location.get("dealer_id").getAsInt());
    }

    /**
     * A new six-digit PIN for an ACSES locker, kept in acses_pins.
     */
    private JsonObject newPin(Req r, JsonObject appointment, String tablekey, String purpose) {
        JsonObject pin = new JsonObject();
        pin.addProperty("id", store.nextId("acses_pins"));
        pin.addProperty("pin", String.format("%06d", random.nextInt(1_000_000)));
        pin.addProperty("tablekey", tablekey);
        pin.add("appointment_id", appointment.get("id"));
        pin.addProperty("purpose", purpose);
        pin.add("user_id", r.user.get("id"));
        pin.addProperty("created_on", Store.now());
        store.add("acses_pins", pin);
        return pin;
    }

    private static JsonObject pinData(JsonObject pin) {
        JsonObject data = new JsonObject();
        data.add("acses_pin", pin.get("pin"));
        return data;
    }

    /**
     * Writes the key fields to the appointment and sends them to the location's web sockets.
     */
    private void record(JsonObject appointment, JsonObject update) {
        for (String field : update.keySet()) appointment.add(field, update.get(field));
        appointment.addProperty("updated_on", Store.now());
        sockets.appointmentUpdated(store.find("locations", "id", appointment.get("dealer_location_id").getAsInt()), appointment, update);
    }
}
