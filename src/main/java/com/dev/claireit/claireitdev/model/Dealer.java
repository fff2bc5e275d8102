package com.dev.claireit.claireitdev.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Dealer details as sent by v1/dealers/details and v1/dealers/locations. Both answers are parsed
 * as a Dealer, so the locations come in the same object.
 */
public class Dealer implements Serializable {
    private static final long serialVersionUID = 1L;

    private String web_clock_url;
    private boolean is_pon_oil_enabled;
    private boolean can_send_sms;
    private List<Location> locations;

    /**
     * Template of the web clock link, with the placeholders @omgvid, @mwnt and @dsornr. Returns ""
     * when unset, never null.
     */
    public String getWeb_clock_url() {
        return web_clock_url == null ? "" : web_clock_url;
    }

    public boolean IsPonOilEnabled() {
        return is_pon_oil_enabled;
    }

    /**
     * Whether key drop-back recipients may be reached by SMS on a mobile number.
     */
    public boolean canSendSMS() {
        return can_send_sms;
    }

    /**
     * A missing list yields a new empty list that is not stored.
     */
    public List<Location> getLocations() {
        return locations == null ? new ArrayList<>() : locations;
    }
}
