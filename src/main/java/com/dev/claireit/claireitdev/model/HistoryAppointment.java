/*
 * Describes an appointment record with an id, current_km and next_km counters, two date strings
 * and a list of checklists. Getters replace missing text and a missing list with empty values.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;
import java.util.ArrayList;

public class HistoryAppointment implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive counters default to 0 when never set.
     */
    private int id, current_km, next_km;
    private String next_date, date;
    private ArrayList<Checklist> checklists;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCurrent_km() {
        return current_km;
    }

    public void setCurrent_km(int current_km) {
        this.current_km = current_km;
    }

    public int getNext_km() {
        return next_km;
    }

    public void setNext_km(int next_km) {
        this.next_km = next_km;
    }

    public String getNext_date() {
        return next_date == null ? "" : next_date;
    }

    public void setNext_date(String next_date) {
        this.next_date = next_date;
    }

    public String getDate() {
        return date == null ? "" : date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public ArrayList<Checklist> getChecklists() {
        // When checklists is null, each call returns a new empty list that is not stored, so items
        // added to it are lost; setChecklists attaches a list.
        return checklists == null ? new ArrayList<Checklist>() : checklists;
    }

    public void setChecklists(ArrayList<Checklist> checklists) {
        this.checklists = checklists;
    }
}
