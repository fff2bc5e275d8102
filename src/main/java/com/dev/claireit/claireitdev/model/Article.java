/*
 * Serializable article with an id, a title, content, an author, and the update time and updater;
 * each getter for a string or a User replaces null with an empty value.
 */
package com.dev.claireit.claireitdev.model;

import android.annotation.SuppressLint;

import java.io.Serializable;

@SuppressWarnings("unused")
@SuppressLint("ParcelCreator")
public class Article implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Defaults to 0 when unset.
     */
    private int id;
    private String title;
    private String content;
    private User user;
    private String updated_on;
    private User updated_by;


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title == null ? "" : title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content == null ? "" : content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public User getUser() {
        // A missing user yields a new blank User on every call that is not kept in the field, so
        // changes made to it are lost unless it is passed to setUser; getUpdated_by behaves the
        // same.
        return user == null ? new User() : user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public User getUpdated_by() {
        return updated_by == null ? new User() : updated_by;
    }

    public void setUpdated_by(User updated_by) {
        this.updated_by = updated_by;
    }

    /**
     * The update time is kept as the raw string and is never parsed here.
     */
    public String getUpdated_on() {
        return updated_on == null ? "" : updated_on;
    }

    public void setUpdated_on(String updated_on) {
        this.updated_on = updated_on;
    }

}
