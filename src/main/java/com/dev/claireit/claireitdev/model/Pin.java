/*
 * Holds one serializable, cloneable pin record with ids, status and type numbers, reference
 * strings, a note and a list of attachment strings. String getters return "" for null.
 * getNote_attachments returns a new empty list for null without storing it, so additions to that
 * list are lost until setNote_attachments is called. getId returns id, or pin_id when id is 0.
 * clone makes a shallow copy.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Pin implements Serializable, Cloneable {
    public static final int WARRANTY = 2;
    public static final int RECALL = 3;
    private static final long serialVersionUID = 1L;
    private int id;
    private int pin_id;
    private int pin_type_id;
    private int warranty_type_id;
    private int pin_status_id;
    private String claim_nr;
    private String support_nr;
    private String ref_nr;
    private String note;
    private boolean visible_mechanic;
    private boolean keep_parts;
    private int intervention_id;
    private String created_on;
    private int question_result_id;
    private ArrayList<String> note_attachments;

    // Falls back to pin_id when id is not set
    public int getId() {
        // For example, id 0 with pin_id 42 gives 42, id 7 with pin_id 42 gives 7, and both 0 gives
        // 0; calling setId(0) makes pin_id visible again.
        if (id == 0 && pin_id != 0)
            return pin_id;
        else
            return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPin_type_id() {
        return pin_type_id;
    }

    public void setPin_type_id(int pin_type_id) {
        this.pin_type_id = pin_type_id;
    }

    public int getWarranty_type_id() {
        return warranty_type_id;
    }

    public void setWarranty_type_id(int warranty_type_id) {
        this.warranty_type_id = warranty_type_id;
    }

    public int getPin_status_id() {
        return pin_status_id;
    }

    public void setPin_status_id(int pin_status_id) {
        this.pin_status_id = pin_status_id;
    }

    public String getClaim_nr() {
        return claim_nr == null ? "" : claim_nr;
    }

    public void setClaim_nr(String claim_nr) {
        this.claim_nr = claim_nr;
    }

    public String getSupport_nr() {
        return support_nr == null ? "" : support_nr;
    }

    public void setSupport_nr(String support_nr) {
        this.support_nr = support_nr;
    }

    public String getRef_nr() {
        return ref_nr == null ? "" : ref_nr;
    }

    public void setRef_nr(String ref_nr) {
        this.ref_nr = ref_nr;
    }

    public String getNote() {
        return note == null ? "" : note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public boolean isVisible_mechanic() {
        return visible_mechanic;
    }

    public void setVisible_mechanic(boolean visible_mechanic) {
        this.visible_mechanic = visible_mechanic;
    }

    public boolean isKeep_parts() {
        return keep_parts;
    }

    public void setKeep_parts(boolean keep_parts) {
        this.keep_parts = keep_parts;
    }

    public ArrayList<String> getNote_attachments() {
        // The fallback list is thrown away after the call, so callers that need to add attachments
        // must store a list with the setter first.
        return note_attachments == null ? new ArrayList<>() : note_attachments;
    }

    public void setNote_attachments(ArrayList<String> note_attachments) {
        this.note_attachments = note_attachments;
    }

    public int getIntervention_id() {
        return intervention_id;
    }

    public void setIntervention_id(int intervention_id) {
        this.intervention_id = intervention_id;
    }

    public int getQuestion_result_id() {
        return question_result_id;
    }

    public void setQuestion_result_id(int question_result_id) {
        this.question_result_id = question_result_id;
    }

    public String getCreated_on() {
        // Returned exactly as stored, with no reparsing or reformatting, unlike the timestamp
        // getters of Note.
        return created_on == null ? "" : created_on;
    }

    public void setCreated_on(String created_on) {
        this.created_on = created_on;
    }

    /**
     * Object.clone copies each field directly: ints and immutable strings are independent
     * afterwards, but note_attachments refers to the same ArrayList, so adding to the clone's list
     * also changes the original's. The declared exception cannot occur here because the class
     * implements Cloneable.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
