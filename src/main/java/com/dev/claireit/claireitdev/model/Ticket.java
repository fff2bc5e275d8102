/*
 * Holds one support ticket as a Serializable value object: ids, dealer and location, text fields,
 * four flags, reporter, attachments and an unread counter. Most getters shield callers from null:
 * strings become "", a missing status becomes "NEW", a missing reporter becomes a fresh Reporter,
 * and the chat attachment list is created on first use. getAttachment is the one object getter
 * with no fallback and can return null. Ints and booleans keep their Java defaults of 0 and false
 * until set.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Ticket implements Serializable {
    private static final long serialVersionUID = 1L;
    private String app_version;
    private String client_details;
    /**
     * Dates are held as plain strings with no parsing or format check, and an unset value reads as
     * "".
     */
    private String created_on;
    private int dealer_id;
    private String dealer_name;
    private String description;
    private int id;
    /**
     * These flags are read through is_critical(), is_jira(), is_money() and is_star(), while
     * writes go through setIs_critical() and the like, so getter and setter names do not pair up.
     */
    private boolean is_critical;
    private boolean is_jira;
    private boolean is_money;
    private boolean is_star;
    private int location_id;
    private String location_name;
    private Reporter reporter;
    private String source;
    private String status;
    private int ticket_num;
    private String title;
    private String updated_by;
    private String updated_on;
    private int user_id;
    private Attachment attachment;
    private ArrayList<Attachment> chat_attachments;
    private int unread_count;

    public String getApp_version() {
        if (app_version == null)
            return "";
        return app_version;
    }

    public void setApp_version(String app_version) {
        this.app_version = app_version;
    }

    public String getClient_details() {
        if (client_details == null)
            return "";
        return client_details;
    }

    public void setClient_details(String client_details) {
        this.client_details = client_details;
    }

    public String getCreated_on() {
        if (created_on == null)
            return "";
        return created_on;
    }

    public void setCreated_on(String created_on) {
        this.created_on = created_on;
    }

    public int getDealer_id() {
        return dealer_id;
    }

    public void setDealer_id(int dealer_id) {
        this.dealer_id = dealer_id;
    }

    public String getDealer_name() {
        if (dealer_name == null)
            return "";
        return dealer_name;
    }

    public void setDealer_name(String dealer_name) {
        this.dealer_name = dealer_name;
    }

    public String getDescription() {
        if (description == null)
            return "";
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean is_critical() {
        return is_critical;
    }

    public void setIs_critical(boolean is_critical) {
        this.is_critical = is_critical;
    }

    public boolean is_jira() {
        return is_jira;
    }

    public void setIs_jira(boolean is_jira) {
        this.is_jira = is_jira;
    }

    public boolean is_money() {
        return is_money;
    }

    public void setIs_money(boolean is_money) {
        this.is_money = is_money;
    }

    public boolean is_star() {
        return is_star;
    }

    public void setIs_star(boolean is_star) {
        this.is_star = is_star;
    }

    public int getLocation_id() {
        return location_id;
    }

    public void setLocation_id(int location_id) {
        this.location_id = location_id;
    }

    public String getLocation_name() {
        if (location_name == null)
            return "";
        return location_name;
    }

    public void setLocation_name(String location_name) {
        this.location_name = location_name;
    }

    public Reporter getReporter() {
        // The fallback Reporter is not stored in the field, so each call on a null reporter
        // returns a different object and changes to it are lost; setReporter is the way to attach
        // one.
        if (reporter == null)
            return new Reporter();
        return reporter;
    }

    public void setReporter(Reporter reporter) {
        this.reporter = reporter;
    }

    public String getSource() {
        if (source == null)
            return "";
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getStatus() {
        // An unset status reads as "NEW", not the empty string, so a check for "" will not spot a
        // missing status.
        if (status == null)
            return "NEW";
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getTicket_num() {
        return ticket_num;
    }

    public void setTicket_num(int ticket_num) {
        this.ticket_num = ticket_num;
    }

    public String getTitle() {
        if (title == null)
            return "";
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUpdated_by() {
        if (updated_by == null)
            return "";
        return updated_by;
    }

    public void setUpdated_by(String updated_by) {
        this.updated_by = updated_by;
    }

    public String getUpdated_on() {
        if (updated_on == null)
            return "";
        return updated_on;
    }

    public void setUpdated_on(String updated_on) {
        this.updated_on = updated_on;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public Attachment getAttachment() {
        // No null check here, so callers must handle null when no attachment was set.
        return attachment;
    }

    public void setAttachment(Attachment attachment) {
        this.attachment = attachment;
    }

    public ArrayList<Attachment> getChat_attachments() {
        // Created lazily and kept in the field, so chat attachments added to the returned list
        // stay on the ticket.
        if (chat_attachments == null)
            chat_attachments = new ArrayList<>();
        return chat_attachments;
    }

    public void setChat_attachments(ArrayList<Attachment> chat_attachments) {
        this.chat_attachments = chat_attachments;
    }

    public int getUnread_count() {
        // Stays 0 until set; nothing in this class increments or resets it.
        return unread_count;
    }

    public void setUnread_count(int unread_count) {
        this.unread_count = unread_count;
    }
}
