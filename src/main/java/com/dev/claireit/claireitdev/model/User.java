/*
 * Holds a user account: ids for the user, dealer, location and role, contact and profile strings,
 * planning ids and flags. Most string getters return an empty string for null, and the language
 * code getter falls back to "en-GB". Several fields have only setters here. A lazily created list
 * records the tyre profile ids for which the user chose not to be asked about switching tyres;
 * canAskToSwitchTires and doNotAskToSwitchTires read and add to it.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * User
 * @see java.io.Serializable
 */
public class User implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Ints default to 0 when the source gives no value.
     */
    private int id, dealer_id, dealer_location_id, role_id, dealer_int_id;
    /**
     * getLanguageCode returns "en-GB" while language_code is null, so callers always get a
     * language tag.
     */
    private String google_id, language_code;
    private String first_name, last_name, dms_nr, username, client_id, mobile, phone, dob, address1, address2;
    private String channel_token, created_on, updated_on, last_login, email;
    private boolean active, location_column_visible;
    /**
     * Set as given, with no copy; the caller and this object then share the same array.
     */
    private int[] my_locations;

    /**
     * Holds tyre profile ids in order of addition; it stays null until one of the two tyre switch
     * methods first runs.
     */
    private ArrayList<Integer> _notAskToSwitchTires;
    private int onei_planning_monteur_id;
    private int planit_planning_mechanic_id;
    private boolean is_keylocker_allowed;

    /**
     * Get
     * @return id
     */
    public int getId () { return id; }
    /**
     * Set
     */
    public void setId (int id) { this.id = id; }

    /**
     * Get
     * @return dms_nr
     */
    public String getDms_nr () { return dms_nr == null ? "" : dms_nr; }
    /**
     * Set
     */
    public void setDms_nr (String dms_nr) { this.dms_nr = dms_nr; }

    /**
     * Joins the two raw fields with one space, so with first name "Ann" and last name "Lee" it
     * returns "Ann Lee".
     */
    public String getName () { return first_name + " " + last_name; }

    /**
     * Get
     * @return first_name
     */
    public String getFirst_name () { return first_name == null ? "" : first_name; }
    /**
     * Set
     */
    public void setFirst_name (String first_name) { this.first_name = first_name; }

    /**
     * Get
     * @return last_name
     */
    public String getLast_name () { return last_name == null ? "" : last_name; }
    /**
     * Set
     */
    public void setLast_name (String last_name) { this.last_name = last_name; }

    /**
     * Get
     * @return email
     */
    public String getEmail () { return email == null ? "" : email; }
    /**
     * Set
     */
    public void setEmail (String email) { this.email = email; }

    /**
     * Get
     * @return dealer_id
     */
    public int getDealer_id () { return dealer_id; }
    /**
     * Set
     */
    public void setDealer_id (int dealer_id) { this.dealer_id = dealer_id; }

    /**
     * Get
     * @return language_code
     */
    public String getLanguageCode() { return language_code == null ? "en-GB" : language_code; }
    /**
     * Set
     */
    public void setLanguageCode(String language_code) { this.language_code = language_code; }

    /**
     * Get
     * @return dealer_location_id
     */
    public int getDealer_location_id () { return dealer_location_id; }
    /**
     * Set
     */
    public void setDealer_location_id (int dealer_location_id) { this.dealer_location_id = dealer_location_id; }

    /**
     * Get
     * @return role_id
     */
    public int getRole_id () { return role_id; }
    /**
     * Set
     */
    public void setRole_id (int role_id) { this.role_id = role_id; }

    /**
     * These setters store the values as given; none of them checks or trims the input.
     */
    public void setUsername(String username) { this.username = username; }

    public void setMobile(String mobile) { this.mobile = mobile; }

    public void setPhone(String phone) { this.phone = phone; }

    public void setDob(String dob) { this.dob = dob; }

    public void setAddress1(String address1) { this.address1 = address1; }

    public void setAddress2(String address2) { this.address2 = address2; }

    public void setChannel_token(String channel_token) { this.channel_token = channel_token; }

    public void setClient_id(String client_id) { this.client_id = client_id; }

    public void setCreated_on(String created_on) { this.created_on = created_on; }

    public void setUpdated_on(String updated_on) { this.updated_on = updated_on; }

    public void setLast_login(String last_login) { this.last_login = last_login; }

    public void setActive(boolean active) { this.active = active; }

    public void setMy_locations(int[] my_locations) { this.my_locations = my_locations; }

    public void setGoogle_id(String google_id) { this.google_id = google_id; }

    public void setLocation_column_visible(boolean location_column_visible) { this.location_column_visible = location_column_visible; }

    public int getDealer_int_id() { return dealer_int_id; }

    public void setDealer_int_id(int dealer_int_id) { this.dealer_int_id = dealer_int_id; }

    /**
     * Creates the list on first call, so it works for a user whose list was never set. contains
     * boxes the int to an Integer and compares by value, so id 7 matches a stored 7.
     */
    public boolean canAskToSwitchTires(int tyreProfileId) {
        if (_notAskToSwitchTires == null) _notAskToSwitchTires = new ArrayList<>();
        return !_notAskToSwitchTires.contains(tyreProfileId);
    }
    /**
     * Goes through canAskToSwitchTires so the list exists before add, and an id already present is
     * not added again. Example: calling it twice with id 7 stores 7 once, and
     * canAskToSwitchTires(7) then returns false.
     */
    public void doNotAskToSwitchTires(int tyreProfileId) {
        if (canAskToSwitchTires(tyreProfileId)) {
            _notAskToSwitchTires.add(tyreProfileId);
        }
    }

    public int getOnei_planning_monteur_id() {
        return onei_planning_monteur_id;
    }
    public void setOnei_planning_monteur_id(int onei_planning_monteur_id) {
        this.onei_planning_monteur_id = onei_planning_monteur_id;
    }

    public int getPlanit_planning_mechanic_id() {
        return planit_planning_mechanic_id;
    }

    public void setPlanit_planning_mechanic_id(int planit_planning_mechanic_id) {
        this.planit_planning_mechanic_id = planit_planning_mechanic_id;
    }

    /**
     * Has no setter here, so the value only comes from deserialisation or defaults to false.
     */
    public boolean is_keylocker_allowed() {
        return is_keylocker_allowed;
    }
}
