/*
 * Holds one dealer documentation entry in public fields, with getters that turn missing text into
 * empty strings and missing users into blank User objects. The two date getters parse the stored
 * text as a UTC timestamp of the form yyyy-MM-dd'T'HH:mm:ss'Z' and reformat it for display. Any
 * parse failure yields an empty string instead of an exception.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class DealerDocumentation implements Serializable {

    public static final long serialVersionUID = 1L;

    public int id;
    public String title, content, category, url;
    public User created_by, updated_by;
    public String created_on, updated_on, publish_date;
    public int category_id;
    public boolean is_pinned, visible_to_mechanic, visible_to_all;

    /**
     * category starts as an empty string, so getCategory returns "" until setCategory stores
     * another value, and that value may be null.
     */
    public DealerDocumentation(){
        this.category="";

    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title == null ? "" : title;
    }

    public String getContent() {
        return content == null ? "" : content;
    }

    public String getUrl() {
        return url == null ? "" : url;
    }

    public String getPublish_date() {
        if(publish_date == null) return "";
        try {
            // Input with fractional seconds, such as ...:ss.SSSZ, fails at the literal Z and
            // reaches the catch branch, giving "". The output formatter has no zone set, so the
            // result is shown in the JVM default zone and can fall on a different day than the UTC
            // value.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
            return sdf2.format(sdf.parse(publish_date));
        } catch(Exception e){
            return "";
        }
    }

    public boolean is_pinned() {
        return is_pinned;
    }

    public boolean isVisible_to_mechanic() {
        return visible_to_mechanic;
    }

    public boolean isVisible_to_all() {
        return visible_to_all;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getCategory_id() {
        return category_id;
    }

    public User getCreated_by() {
        // A new User is built on each call and is not stored, so changes made to it are not kept
        // on this object.
        if(created_by==null) return new User();
        return created_by;
    }

    public User getUpdated_by() {
        if(updated_by==null) return new User();
        return updated_by;
    }

    public String getCreated_on() {
        if(created_on == null) return "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Unlike getPublish_date, which shows only the day, this output keeps hours, minutes
            // and seconds.
            SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH);
            return sdf2.format(sdf.parse(created_on));
        } catch(Exception e){
            return "";
        }
    }
}
