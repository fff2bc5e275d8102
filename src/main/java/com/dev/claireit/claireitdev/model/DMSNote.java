package com.dev.claireit.claireitdev.model;

import java.io.Serializable;

/**
 * Note that comes from the dealer management system with a car (Car.dms_notes).
 */
public class DMSNote implements Serializable {
    private static final long serialVersionUID = 1L;

    private String note;

    public String getNote() {
        // "" for null, so the text can be shown without a null check.
        return note == null ? "" : note;
    }
}
