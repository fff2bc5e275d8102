/*
 * Serializable holder for a version label, a minimum label and remarks. Each getter returns an
 * empty string in place of null, so callers can show or compare the values without null checks.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;

public class Version implements Serializable {

    /**
     * A fixed serialVersionUID keeps stored or sent instances readable as long as the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = 1L;
    private String label;
    private String minimum_label;
    private String remarks;

    public String getLabel() {
        return label == null ? "" : label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getMinimum_label() {
        return minimum_label == null ? "" : minimum_label;
    }

    public void setMinimum_label(String minimum_label) {
        this.minimum_label = minimum_label;
    }

    public String getRemarks() {
        return remarks == null ? "" : remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
}
