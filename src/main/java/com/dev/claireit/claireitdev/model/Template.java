/*
 * Carries four flags as public fields that can be read directly or through accessors that only
 * read them; there are no setters, so writes go straight to the fields.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;

public class Template implements Serializable {
    private static final long serialVersionUID = 1L;

    public boolean multi_use_enabled;
    public boolean add_purpose;
    public boolean can_skip_km_and_date;
    public boolean skip_update_appointment_status;

    public boolean isMulti_use_enabled() {
        return multi_use_enabled;
    }

    public boolean want_purpose() {
        return add_purpose;
    }

    public boolean can_skip_km_and_date() {
        return can_skip_km_and_date;
    }

    public boolean skip_update_appointment_status() {
        return skip_update_appointment_status;
    }
}
