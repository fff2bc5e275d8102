/*
 * Serializable holder for one video: its url, an active flag, a final-check flag and an
 * intervention index. Only the url getter replaces null, with an empty string.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;

public class Video implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The fields are public, so code can read them directly and get null where getUrl would give
     * an empty string.
     */
    public String url;
    public boolean active;
    public boolean is_final_check;
    /**
     * Left at 0 when never set, so 0 is also the value for an unset index.
     */
    public int intervention_index;


    public String getUrl() {
        return url == null ? "" : url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean is_final_check() {
        return is_final_check;
    }

    public void setIs_final_check(boolean is_final_check) {
        this.is_final_check = is_final_check;
    }

    public int getIntervention_index() {
        return intervention_index;
    }

    public void setIntervention_index(int intervention_index) {
        this.intervention_index = intervention_index;
    }


}
