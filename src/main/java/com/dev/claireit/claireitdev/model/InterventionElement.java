/*
 * Describes one element of an intervention, whose element_type is compared against the LABOR, PART
 * and TEXT constants, with a decimal quantity and null-safe text getters.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;
import java.math.BigDecimal;

public class InterventionElement implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * element_type stays 0 until set, which matches none of these constants.
     */
    public static final int LABOR = 2, PART = 3, TEXT = 4;

    private int id, element_type;
    private String dms_nr, description, private_note, created_on;
    private BigDecimal quantity;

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

    public String getDescription() {
        return description == null ? "" : description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPrivate_note() {
        return private_note == null ? "" : private_note;
    }

    public int getElement_type() {
        return element_type;
    }

    public void setElement_type(int element_type) {
        this.element_type = element_type;
    }

    public BigDecimal getQuantity() {
        // A missing quantity reads as a new BigDecimal zero with scale 0. Compare quantities with
        // compareTo, because BigDecimal.equals also checks scale, so 0 and 0.00 count as unequal
        // there.
        if(quantity == null) return new BigDecimal(0);
        return quantity;
    }

    public String getCreated_on() {
        return created_on == null ? "" : created_on;
    }
}
