/*
 * Represents one serializable note on an appointment, with public int constants numbered 1 to 6
 * and 8 to 12. The constructors fill in only an appointment id, a name, or an id and a name, and
 * everything else comes through setters. Getters keep nulls from callers: strings become "", a
 * missing user becomes a new User, and attachments become a stored empty list. The two timestamp
 * getters parse a stored UTC string and return it reformatted for display in the JVM default time
 * zone.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Note implements Serializable {
    public static final int WO = 1;
    public static final int Main = 2;
    public static final int Call = 3;
    public static final int BackOrder = 4;
    public static final int Info = 5;
    public static final int Attachment = 6;
    public static final int Tyrescanner = 8;
    public static final int TemporaryDriver = 9;
    public static final int RecurringCar = 10;
    public static final int ParkingLocation = 11;
    public static final int DMS = 12;
    private static final long serialVersionUID = 1L;
    private int id;
    private int appointment_id;
    private int appointment_note_type_id;
    private String note;
    private String name;
    private String phone_nr;
    private String email;
    private User user;
    private User updated_by;
    private boolean visible_for_mechanic;
    private ArrayList<Attachment> attachments;
    private String updated_on;
    private String created_on;

    public Note() {

    }

    public Note(int appointment_id) {
        this.appointment_id = appointment_id;
    }

    /**
     * Sets only the name; id and appointment_id stay 0.
     */
    public Note(String name) {
        setName(name);
    }

    public Note(int id, String name) {
        this.id = id;
        setName(name);
    }

    public int getId() {
        return id;
    }

    public int getAppointment_id() {
        return appointment_id;
    }

    public int getAppointment_note_type_id() {
        return appointment_note_type_id;
    }

    public void setAppointment_note_type_id(int appointment_note_type_id) {
        this.appointment_note_type_id = appointment_note_type_id;
    }

    public String getNote() {
        return note == null ? "" : note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone_nr() {
        return phone_nr == null ? "" : phone_nr;
    }

    public void setPhone_nr(String phone_nr) {
        this.phone_nr = phone_nr;
    }

    public String getEmail() {
        return email == null ? "" : email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public User getUser() {
        // Returns a new User on each call when none is stored and does not keep it, so changes
        // made to that placeholder are lost; call setUser to attach one.
        return user == null ? new User() : user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public User getUpdatedBy() {
        // Handles null the same way as getUser: a fresh User that is not stored.
        return updated_by == null ? new User() : updated_by;
    }

    public void setUpdatedBy(User updated_by) {
        this.updated_by = updated_by;
    }

    public boolean isVisible_for_mechanic() {
        return visible_for_mechanic;
    }

    public void setVisible_for_mechanic(boolean visible_for_mechanic) {
        this.visible_for_mechanic = visible_for_mechanic;
    }

    public ArrayList<Attachment> getAttachments() {
        // Unlike getUser, this stores the empty list it creates, so attachments added to the
        // returned list stay on the note.
        if (attachments == null)
            attachments = new ArrayList<>();

        return attachments;
    }

    public void setAttachments(ArrayList<Attachment> attachments) {
        this.attachments = attachments;
    }

    public String getUpdated_on() {

        // Null gives "". Strings of 10 characters or fewer are returned as they are. Longer
        // strings must match the UTC pattern, or the result is "".
        if (updated_on == null)
            return "";
        else if(updated_on.length() > 10) {
            // Any parse failure falls through to the empty-string return. For example, a value
            // with fractional seconds stops the parse at the dot where the literal Z is expected,
            // so it yields "".
            try {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = df.parse(updated_on);

                // The output formatter has no time zone set, so the UTC instant is shown in the
                // JVM default zone; in a zone two hours ahead, 22:30 UTC is shown as 00:30 on the
                // following day.
                return new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ENGLISH).format(date);
            } catch (Exception ignored) {
            }

            return "";
        } else {
            return updated_on;
        }
    }

    public void setUpdated_on(String updated_on) {
        this.updated_on = updated_on;
    }

    /**
     * Applies the same parsing and formatting rules as getUpdated_on to created_on.
     */
    public String getCreated_on() {
        if (created_on == null)
            return "";
        else if(created_on.length() > 10) {
            try {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = df.parse(created_on);

                return new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ENGLISH).format(date);
            } catch (Exception ignored) {
            }

            return "";
        } else {
            return created_on;
        }
    }

    public void setCreated_on(String created_on) {
        this.created_on = created_on;
    }

}
