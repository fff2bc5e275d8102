/*
 * Holds one status entry as a Serializable value object, pairing display data (name, icon, color)
 * with who changed it, when, remarks and the checklist it belongs to. Callers fill it through the
 * setters and read it through getters that never return null: missing strings come back as empty
 * text, a missing color as "white", and a missing user as a new User.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;

public class Status implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Starts at 1 rather than the int default of 0, so an object whose identifier is never set
     * reads as 1.
     */
    private int identifier = 1;
    private String name;
    private String icon;
    private String color;
    private User user;
    private String last_user;
    private String time;
    private String sa_remarks;
    private String timestamp;
    private String checklist_name;
    /**
     * Like checklist_id, stays 0 until set, because the getters apply no fallback to ints.
     */
    private int checklist_type;
    private int checklist_id;

    public int getIdentifier() {
        return identifier;
    }

    public void setIdentifier(int identifier) {
        this.identifier = identifier;
    }

    public String getName() {
        if (name == null)
            return "";
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        if (icon == null)
            return "";
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getColor() {
        // A null color falls back to "white" instead of the empty string the other text getters
        // use.
        if (color == null)
            return "white";
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public User getUser() {
        // Unlike the string getters, the new User is stored in the field, so later calls return
        // the same object and changes made to it are kept.
        if (user == null)
            user = new User();
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getLast_user() {
        if (last_user == null)
            return "";
        return last_user;
    }

    public void setLast_user(String last_user) {
        this.last_user = last_user;
    }

    public String getTime() {
        if (time == null)
            return "";
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getSa_remarks() {
        if (sa_remarks == null)
            return "";
        return sa_remarks;
    }

    public void setSa_remarks(String sa_remarks) {
        this.sa_remarks = sa_remarks;
    }

    public String getTimestamp() {
        if (timestamp == null)
            return "";
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getChecklist_name() {
        if (checklist_name == null)
            return "";
        return checklist_name;
    }

    public void setChecklist_name(String checklist_name) {
        this.checklist_name = checklist_name;
    }

    public int getChecklist_type() {
        return checklist_type;
    }

    public void setChecklist_type(int checklist_type) {
        this.checklist_type = checklist_type;
    }

    public int getChecklist_id() {
        return checklist_id;
    }

    public void setChecklist_id(int checklist_id) {
        this.checklist_id = checklist_id;
    }
}
