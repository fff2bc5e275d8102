/*
 * Holds one inspection record for the four wheel positions of a vehicle, using the prefixes fr,
 * fl, rr and rl for front-right, front-left, rear-right and rear-left. Each position has a tread
 * profile, picture, status, customer and mechanic flags, mechanic notes, a tyre id with its Tyre
 * object, and a dbb system code and comment. The getters for the dbb strings and updated_on return
 * an empty string in place of null. The Tyre getters create and store a Tyre on first use, so they
 * never return null. swap_tyres is the only method that changes several fields at once: it moves
 * every per-position value between front and rear on the same side.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;

public class TyreProfile implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Floats default to 0, so a position that was never set reads 0.0 and not "no value".
     */
    private float fr_profile, fl_profile, rr_profile, rl_profile;
    private String fr_picture, fl_picture, rr_picture, rl_picture;
    private int front_left_tyre_id, front_right_tyre_id, rear_left_tyre_id, rear_right_tyre_id;
    /**
     * Status starts at -1 rather than 0, so an unset position can be told apart from status 0;
     * swap_tyres moves this -1 to the other axle like any other value.
     */
    private int fr_status = -1, fl_status = -1, rr_status = -1, rl_status = -1;
    private boolean fr_customer_ok, fl_customer_ok, rr_customer_ok, rl_customer_ok;
    private boolean fr_mechanic_fixed, fl_mechanic_fixed, rr_mechanic_fixed, rl_mechanic_fixed;
    private String fr_mechanic_notes, fl_mechanic_notes, rr_mechanic_notes, rl_mechanic_notes;
    /**
     * The getters turn null into "", but swap_tyres reads and writes these fields directly, so a
     * null code stays null after a swap.
     */
    private String dbb_state, dbb_fr_system_code, dbb_fl_system_code, dbb_rr_system_code, dbb_rl_system_code;
    private String dbb_fr_comment, dbb_fl_comment, dbb_rr_comment, dbb_rl_comment;
    /**
     * The location fields and dbb_state describe the whole record, so swap_tyres does not change
     * them.
     */
    private String dbb_location_name;
    private String dbb_sub_location_name;
    private String dbb_location_token;
    /**
     * These are left null until a getter or swap_tyres reads them; the getters then create and
     * store an empty Tyre.
     */
    private Tyre front_left_tyre, front_right_tyre, rear_left_tyre, rear_right_tyre;

    private String updated_on;
    private boolean from_lizeo;

    public float getFl_profile () { return fl_profile; }
    public void setFl_profile (float fl_profile) { this.fl_profile = fl_profile; }

    public float getFr_profile () { return fr_profile; }
    public void setFr_profile (float fr_profile) { this.fr_profile = fr_profile; }

    public float getRl_profile () { return rl_profile; }
    public void setRl_profile (float rl_profile) { this.rl_profile = rl_profile; }

    public float getRr_profile () { return rr_profile; }
    public void setRr_profile (float rr_profile) { this.rr_profile = rr_profile; }

    public String getFl_picture () { return fl_picture; }
    public void setFl_picture (String fl_picture) { this.fl_picture = fl_picture; }

    public String getFr_picture () { return fr_picture; }
    public void setFr_picture (String fr_picture) { this.fr_picture = fr_picture; }

    public String getRl_picture () { return rl_picture; }
    public void setRl_picture (String rl_picture) { this.rl_picture = rl_picture; }

    public String getRr_picture () { return rr_picture; }
    public void setRr_picture (String rr_picture) { this.rr_picture = rr_picture; }

    public int getFront_left_tyre_id () { return front_left_tyre_id; }
    public void setFront_left_tyre_id (int front_left_tyre_id) { this.front_left_tyre_id = front_left_tyre_id; }

    public int getFront_right_tyre_id () { return front_right_tyre_id; }
    public void setFront_right_tyre_id (int front_right_tyre_id) { this.front_right_tyre_id = front_right_tyre_id; }

    public int getRear_left_tyre_id () { return rear_left_tyre_id; }
    public void setRear_left_tyre_id (int rear_left_tyre_id) { this.rear_left_tyre_id = rear_left_tyre_id; }

    public int getRear_right_tyre_id () { return rear_right_tyre_id; }
    public void setRear_right_tyre_id (int rear_right_tyre_id) { this.rear_right_tyre_id = rear_right_tyre_id; }

    public int getFr_status () { return fr_status; }
    public void setFr_status (int fr_status) { this.fr_status = fr_status; }

    public int getFl_status () { return fl_status; }
    public void setFl_status (int fl_status) { this.fl_status = fl_status; }

    public int getRr_status () { return rr_status; }
    public void setRr_status (int rr_status) { this.rr_status = rr_status; }

    public int getRl_status () { return rl_status; }
    public void setRl_status (int rl_status) { this.rl_status = rl_status; }

    public boolean isFr_customer_ok () { return fr_customer_ok; }
    public void setFr_customer_ok (boolean fr_customer_ok) { this.fr_customer_ok = fr_customer_ok; }

    public boolean isFl_customer_ok () { return fl_customer_ok; }
    public void setFl_customer_ok (boolean fl_customer_ok) { this.fl_customer_ok = fl_customer_ok; }

    public boolean isRr_customer_ok () { return rr_customer_ok; }
    public void setRr_customer_ok (boolean rr_customer_ok) { this.rr_customer_ok = rr_customer_ok; }

    public boolean isRl_customer_ok () { return rl_customer_ok; }
    public void setRl_customer_ok (boolean rl_customer_ok) { this.rl_customer_ok = rl_customer_ok; }

    public boolean isFr_mechanic_fixed () { return fr_mechanic_fixed; }
    public void setFr_mechanic_fixed (boolean fr_mechanic_fixed) { this.fr_mechanic_fixed = fr_mechanic_fixed; }

    public boolean isFl_mechanic_fixed () { return fl_mechanic_fixed; }
    public void setFl_mechanic_fixed (boolean fl_mechanic_fixed) { this.fl_mechanic_fixed = fl_mechanic_fixed; }

    public boolean isRr_mechanic_fixed () { return rr_mechanic_fixed; }
    public void setRr_mechanic_fixed (boolean rr_mechanic_fixed) { this.rr_mechanic_fixed = rr_mechanic_fixed; }

    public boolean isRl_mechanic_fixed () { return rl_mechanic_fixed; }
    public void setRl_mechanic_fixed (boolean rl_mechanic_fixed) { this.rl_mechanic_fixed = rl_mechanic_fixed; }

    public String getFr_mechanic_notes () { return fr_mechanic_notes; }
    public void setFr_mechanic_notes (String fr_mechanic_notes) { this.fr_mechanic_notes = fr_mechanic_notes; }

    public String getFl_mechanic_notes () { return fl_mechanic_notes; }
    public void setFl_mechanic_notes (String fl_mechanic_notes) { this.fl_mechanic_notes = fl_mechanic_notes; }

    public String getRr_mechanic_notes () { return rr_mechanic_notes; }
    public void setRr_mechanic_notes (String rr_mechanic_notes) { this.rr_mechanic_notes = rr_mechanic_notes; }

    public String getRl_mechanic_notes () { return rl_mechanic_notes; }
    public void setRl_mechanic_notes (String rl_mechanic_notes) { this.rl_mechanic_notes = rl_mechanic_notes; }

    /**
     * Lazy getter: on first call it creates a Tyre and stores it, so later calls and changes made
     * through the returned object act on the same instance.
     */
    public Tyre getFront_left_tyre () {
        if (front_left_tyre == null)
            front_left_tyre = new Tyre ();
        return front_left_tyre;
    }
    /**
     * Passing null is allowed; the next get call then replaces it with a new empty Tyre.
     */
    public void setFront_left_tyre (Tyre front_left_tyre) { this.front_left_tyre = front_left_tyre; }

    public Tyre getFront_right_tyre () {
        if (front_right_tyre == null)
            front_right_tyre = new Tyre ();
        return front_right_tyre;
    }
    public void setFront_right_tyre (Tyre front_right_tyre) { this.front_right_tyre = front_right_tyre; }

    public Tyre getRear_left_tyre () {
        if (rear_left_tyre == null)
            rear_left_tyre = new Tyre ();
        return rear_left_tyre;
    }
    public void setRear_left_tyre (Tyre rear_left_tyre) { this.rear_left_tyre = rear_left_tyre; }

    public Tyre getRear_right_tyre () {
        if (rear_right_tyre == null)
            rear_right_tyre = new Tyre ();
        return rear_right_tyre;
    }
    public void setRear_right_tyre (Tyre rear_right_tyre) { this.rear_right_tyre = rear_right_tyre; }

    /**
     * Exchanges front and rear values on each side: front-left with rear-left and front-right with
     * rear-right, never left with right. All front fields are overwritten before the rear ones are
     * written, so the front values must first be copied into locals; otherwise the rear positions
     * would get their own values back. Calling it twice restores the original values, except that
     * null Tyre references come back as empty Tyre objects.
     */
    public void swap_tyres()
    {
        // Backup the front tyre values
        float front_left_tyre_profile = fl_profile;
        float front_right_tyre_profile = fr_profile;
        String front_left_tyre_picture = fl_picture;
        String front_right_tyre_picture = fr_picture;
        int front_left_tyre_status = fl_status;
        int front_right_tyre_status = fr_status;
        boolean front_left_tyre_customer_ok = fl_customer_ok;
        boolean front_right_tyre_customer_ok = fr_customer_ok;
        boolean front_left_tyre_mechanic_fixed = fl_mechanic_fixed;
        boolean front_right_tyre_mechanic_fixed = fr_mechanic_fixed;
        String front_left_tyre_mechanic_notes = fl_mechanic_notes;
        String front_right_tyre_mechanic_notes = fr_mechanic_notes;

        // The Tyre getters create a Tyre for a null field, so the references later moved to the
        // rear are never null.
        int front_left_tyre_id = getFront_left_tyre_id();
        int front_right_tyre_id = getFront_right_tyre_id();
        Tyre front_left_tyre = getFront_left_tyre();
        Tyre front_right_tyre = getFront_right_tyre();

        // These use the raw fields, not the getters, so null moves as null instead of turning into
        // "".
        String front_left_tyre_system_code = dbb_fl_system_code;
        String front_right_tyre_system_code = dbb_fr_system_code;
        String front_left_tyre_comment = dbb_fl_comment;
        String front_right_tyre_comment = dbb_fr_comment;

        // Front tyres
        this.fl_profile = rl_profile;
        this.fr_profile = rr_profile;
        this.fl_picture = rl_picture;
        this.fr_picture = rr_picture;
        this.fl_status = rl_status;
        this.fr_status = rr_status;
        this.fl_customer_ok = rl_customer_ok;
        this.fr_customer_ok = rr_customer_ok;
        this.fl_mechanic_fixed = rl_mechanic_fixed;
        this.fr_mechanic_fixed = rr_mechanic_fixed;
        this.fl_mechanic_notes = rl_mechanic_notes;
        this.fr_mechanic_notes = rr_mechanic_notes;

        // Back tyres
        rl_profile = front_left_tyre_profile;
        // Worked example: with fl_profile 6.5 and rl_profile 3.0, the front step sets fl_profile
        // to 3.0, and this step sets rl_profile from the saved copy to 6.5.
        rr_profile = front_right_tyre_profile;
        rl_picture = front_left_tyre_picture;
        rr_picture = front_right_tyre_picture;
        rl_status = front_left_tyre_status;
        rr_status = front_right_tyre_status;
        rl_customer_ok = front_left_tyre_customer_ok;
        rr_customer_ok = front_right_tyre_customer_ok;
        rl_mechanic_fixed = front_left_tyre_mechanic_fixed;
        rr_mechanic_fixed = front_right_tyre_mechanic_fixed;
        rl_mechanic_notes = front_left_tyre_mechanic_notes;
        rr_mechanic_notes = front_right_tyre_mechanic_notes;

        // Front tyres
        setFront_left_tyre_id (getRear_left_tyre_id ());
        // The ids follow the same pattern as the values above: the front takes the rear id first,
        // then the rear takes the saved front id.
        setFront_right_tyre_id (getRear_right_tyre_id ());

        // Back tyres
        setRear_left_tyre_id (front_left_tyre_id);
        setRear_right_tyre_id (front_right_tyre_id);

        // Front tyres
        setFront_left_tyre (getRear_left_tyre ());
        // getRear_left_tyre and getRear_right_tyre create a Tyre if the field was null, so after a
        // swap all four Tyre fields hold objects.
        setFront_right_tyre (getRear_right_tyre ());

        // Back tyres
        setRear_left_tyre (front_left_tyre);
        setRear_right_tyre (front_right_tyre);

        // Front tyres
        this.dbb_fl_system_code = dbb_rl_system_code;
        // The system codes and comments are swapped last; dbb_state, the location fields,
        // updated_on and the boolean flag are left as they were.
        this.dbb_fr_system_code = dbb_rr_system_code;
        // Back tyres
        dbb_rl_system_code = front_left_tyre_system_code;
        dbb_rr_system_code = front_right_tyre_system_code;
        // Front tyres
        this.dbb_fl_comment = dbb_rl_comment;
        this.dbb_fr_comment = dbb_rr_comment;
        // Back tyres
        dbb_rl_comment = front_left_tyre_comment;
        dbb_rr_comment = front_right_tyre_comment;
    }

    /**
     * Like the other dbb getters, this returns "" for null so callers can use the string without a
     * null check.
     */
    public String getDbb_state() { return dbb_state == null ? "" : dbb_state; }
    public void setDbb_state(String dbb_state) { this.dbb_state = dbb_state; }

    public String getDbb_fr_system_code () { return dbb_fr_system_code == null ? "" : dbb_fr_system_code; }
    public void setDbb_fr_system_code (String dbb_fr_system_code) { this.dbb_fr_system_code = dbb_fr_system_code; }

    public String getDbb_fl_system_code () { return dbb_fl_system_code == null ? "" : dbb_fl_system_code; }
    public void setDbb_fl_system_code (String dbb_fl_system_code) { this.dbb_fl_system_code = dbb_fl_system_code; }

    public String getDbb_rr_system_code () { return dbb_rr_system_code == null ? "" : dbb_rr_system_code; }
    public void setDbb_rr_system_code (String dbb_rr_system_code) { this.dbb_rr_system_code = dbb_rr_system_code; }

    public String getDbb_rl_system_code () { return dbb_rl_system_code == null ? "" : dbb_rl_system_code; }
    public void setDbb_rl_system_code (String dbb_rl_system_code) { this.dbb_rl_system_code = dbb_rl_system_code; }

    public String getDbb_fr_comment () { return dbb_fr_comment == null ? "" : dbb_fr_comment; }
    public void setDbb_fr_comment (String dbb_fr_comment) { this.dbb_fr_comment = dbb_fr_comment; }

    public String getDbb_fl_comment () { return dbb_fl_comment == null ? "" : dbb_fl_comment; }
    public void setDbb_fl_comment (String dbb_fl_comment) { this.dbb_fl_comment = dbb_fl_comment; }

    public String getDbb_rr_comment () { return dbb_rr_comment == null ? "" : dbb_rr_comment; }
    public void setDbb_rr_comment (String dbb_rr_comment) { this.dbb_rr_comment = dbb_rr_comment; }

    public String getDbb_rl_comment () { return dbb_rl_comment == null ? "" : dbb_rl_comment; }
    public void setDbb_rl_comment (String dbb_rl_comment) { this.dbb_rl_comment = dbb_rl_comment; }

    public String getDbb_location_name () { return dbb_location_name == null ? "" : dbb_location_name; }
    public void setDbb_location_name (String dbb_location_name) { this.dbb_location_name = dbb_location_name; }

    public String getDbb_sub_location_name () { return dbb_sub_location_name == null ? "" : dbb_sub_location_name; }
    public void setDbb_sub_location_name (String dbb_sub_location_name) { this.dbb_sub_location_name = dbb_sub_location_name; }

    public String getDbb_location_token () { return dbb_location_token == null ? "" : dbb_location_token; }
    public void setDbb_location_token (String dbb_location_token) { this.dbb_location_token = dbb_location_token; }

    public boolean isFrom_lizeo () { return from_lizeo; }
    public void setFrom_lizeo (boolean from_lizeo) { this.from_lizeo = from_lizeo; }

    /**
     * Returns "" when no update time was set; the value is kept as a plain string and is not
     * parsed here.
     */
    public String getUpdated_on() { return updated_on == null ? "" : updated_on; }
    public void setUpdated_on(String updated_on) { this.updated_on = updated_on; }
}
