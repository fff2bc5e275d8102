/*
 * Describes an image by its url, an active flag, an intervention index and a tyre position.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;

public class Image implements Serializable {

    private static final long serialVersionUID = 1L;

    public String url;
    public boolean active;
    public int intervention_index;
    public int tyre_position;

    /**
     * Only url and tyre position are set here; active starts false and intervention_index starts
     * at 0 until their setters run.
     */
    public Image(String url, int tyre_position){
        this.url = url;
        this.tyre_position = tyre_position;
    }

    /**
     * A null url, whether passed to the constructor or to setUrl, reads back as "".
     */
    public String getUrl() {
        return url == null ? "" : url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getIntervention_index() {
        return intervention_index;
    }

    public void setIntervention_index(int intervention_index) {
        this.intervention_index = intervention_index;
    }

    public int getTyre_position() {
        return tyre_position;
    }

    public void setTyre_position(int tyre_position) {
        this.tyre_position = tyre_position;
    }
}
