/*
 * Holds one intervention with identifying text, a price, several boolean flags, an integer status,
 * a pin history and a list of elements. Text getters map null to an empty string. The two list
 * getters create an empty list on first use and keep it, so callers can add to the returned list
 * directly. Primitive fields default to 0, 0.0 or false when never set.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Intervention implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String dms_nr, title, description, mechanic_notes;
    /**
     * price is a float, so decimal amounts are held as binary approximations; for example, 0.1f is
     * not exactly 0.1.
     */
    private float price;
    private boolean mechanic_fixed, pinned, customer_ok, dms_price_edited, is_local, visible_in_pdf;
    private int status;
    private ArrayList<Pin> pin_history;
    private List<InterventionElement> elements;
    /**
     * created_on is public and can be assigned directly; getCreated_on returns the raw text with
     * no date parsing.
     */
    public String created_on;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDms_nr() {
        return dms_nr == null ? "" : dms_nr;
    }

    public void setDms_nr(String dms_nr) {
        this.dms_nr = dms_nr;
    }

    public String getTitle() {
        return title == null ? "" : title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description == null ? "" : description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public String getMechanic_notes() {
        return mechanic_notes == null ? "" : mechanic_notes;
    }

    public void setMechanic_notes(String mechanic_notes) {
        this.mechanic_notes = mechanic_notes;
    }

    public boolean isMechanic_fixed() {
        return mechanic_fixed;
    }

    public void setMechanic_fixed(boolean mechanic_fixed) {
        this.mechanic_fixed = mechanic_fixed;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isCustomer_ok() {
        return customer_ok;
    }

    public void setCustomer_ok(boolean customer_ok) {
        this.customer_ok = customer_ok;
    }

    public boolean isDms_price_edited() {
        return dms_price_edited;
    }

    public void setDms_price_edited(boolean dms_price_edited) {
        this.dms_price_edited = dms_price_edited;
    }

    public boolean is_local() {
        return is_local;
    }

    public void setIs_local(boolean is_local) {
        this.is_local = is_local;
    }

    public boolean isVisible_in_pdf() {
        return visible_in_pdf;
    }

    public void setVisible_in_pdf(boolean visible_in_pdf) {
        this.visible_in_pdf = visible_in_pdf;
    }

    public ArrayList<Pin> getPin_history() {
        // The list is created and kept on first read, so pins added to the returned list remain on
        // this intervention. setPin_history replaces the list, and passing null makes the next
        // read create a new empty one.
        if(pin_history == null) pin_history = new ArrayList<>();
        return pin_history;
    }

    public void setPin_history(ArrayList<Pin> pin_history) {
        this.pin_history = pin_history;
    }

    public List<InterventionElement> getElements() {
        // Works the same way as pin_history: the returned list is the stored one, so edits to it
        // change this intervention's elements.
        if(elements==null) elements = new ArrayList<>();
        return elements;
    }

    public void setElements(List<InterventionElement> elements) {
        this.elements = elements;
    }

    public String getCreated_on() {
        return created_on == null ? "" : created_on;
    }
}
