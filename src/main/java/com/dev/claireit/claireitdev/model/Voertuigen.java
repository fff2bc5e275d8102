/*
 * Serializable holder for four vehicle values, all kept as strings. No parsing or checking happens
 * here, and each getter returns an empty string when its field is null.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;

public class Voertuigen implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Numbers and dates are kept as raw strings, so a caller that needs arithmetic or date
     * comparison has to parse them and handle a malformed or empty value.
     */
    public String aantal_cilinders;
    public String wielbasis;
    public String vervaldatum_apk;
    public String vervaldatum_tachograaf;

    public String getAantal_cilinders() {
        return aantal_cilinders == null ? "" : aantal_cilinders;
    }

    public void setAantal_cilinders(String aantal_cilinders) {
        this.aantal_cilinders = aantal_cilinders;
    }

    public String getWielbasis() {
        return wielbasis == null ? "" : wielbasis;
    }

    public void setWielbasis(String wielbasis) {
        this.wielbasis = wielbasis;
    }

    public String getVervaldatum_apk() {
        return vervaldatum_apk == null ? "" : vervaldatum_apk;
    }

    public void setVervaldatum_apk(String vervaldatum_apk) {
        this.vervaldatum_apk = vervaldatum_apk;
    }

    public String getVervaldatum_tachograaf() {
        return vervaldatum_tachograaf == null ? "" : vervaldatum_tachograaf;
    }

    public void setVervaldatum_tachograaf(String vervaldatum_tachograaf) {
        this.vervaldatum_tachograaf = vervaldatum_tachograaf;
    }


}
