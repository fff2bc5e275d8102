/*
 * Holds the settings of one location as a serializable bean: identifiers, display strings, a list
 * of Status objects, many boolean visibility and feature flags, paired float thresholds per tyre
 * season, and several integration strings. Data moves in and out only through the accessors.
 * Several getters return fallbacks instead of nulls: an empty string for notifier key, name and
 * logo, "en-GB" for the language code, 0 for the web clock id, and a lazily created, stored empty
 * list for statuses. No accessor checks ranges or compares one field with another, so callers must
 * not assume the fields are consistent with each other.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Location implements Serializable {

    /**
     * Fixed version id for Java serialization; changing it makes streams written with the old
     * value fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;
    private int id;
    private String notifier_key;
    private String name;
    private int external_id;
    /**
     * Null until it is set or until getStatuses first runs; that getter replaces null with a
     * stored empty list, so a list handed out stays attached to this object.
     */
    private List<Status> statuses;
    private String language_code;
    private String headline;
    private String footerline;
    private String logo;
    /**
     * The boolean flags below all start as false in a newly constructed instance, so a flag is
     * only on after its setter or deserialization sets it.
     */
    private boolean apk_visible;
    private boolean date_visible;
    private boolean driver_visible;
    private boolean contractor_visible;
    private boolean owner_visible;
    private boolean rdw_btn_visible;
    private boolean dp_driver_visible;
    private boolean dp_contractor_visible;
    private boolean dp_owner_visible;
    private boolean customer_communication_visible;
    /**
     * The eight threshold floats start at 0.0f and are stored and returned unchanged; nothing here
     * keeps the a value and the n value of a season in any order relative to each other.
     */
    private float summer_a_threshold;
    private float summer_n_threshold;
    private float winter_a_threshold;
    private float winter_n_threshold;
    private float all_season_a_threshold;
    private float all_season_n_threshold;
    private float truck_tyre_a_threshold;
    private float truck_tyre_n_threshold;
    private boolean video_enabled;
    private boolean active;
    private int bar_code_type;
    private boolean mcc_button_visible;
    private boolean is_next_km_and_next_date_optional;
    private boolean hide_next_km_and_next_date;
    private boolean is_keylocker_enabled;
    private boolean is_sharebox_enabled;
    private boolean is_acses_enabled;
    private boolean is_customer_answered_checkin_mandatory;
    /**
     * Starts at 1234 whenever the no-arg constructor runs, so an instance built that way keeps
     * 1234 until setKeylocker_code overwrites it; Java deserialization does not rerun this
     * initializer and restores the value from the stream instead.
     */
    private int keylocker_code = 1234;
    private boolean hu_visible;
    /**
     * Boxed so it can be null; getWeb_clock_omgeving_id maps null to 0, so callers cannot tell an
     * absent id from an explicit 0.
     */
    private Integer web_clock_omgeving_id;
    private boolean is_dayplanner_enabled;
    private boolean automatically_assign_wo_when_check_started;
    private boolean automatically_assign_wo_when_intervention_fixed;
    private boolean desk_check_in_enabled;
    private boolean accept_network_metrics;
    private String sharebox_customer_id;
    private String sharebox_api_client_id;
    private String sharebox_api_client_secret;
    private String sharebox_weblink_access_key;
    private String sharebox_session_id;

    private String extra_parts_list_id;


    /**
     * Leaves every field at its Java default except keylocker_code; reference fields stay null
     * until set, which is why several getters below supply fallbacks.
     */
    public Location() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNotifier_key() {
        // Returns "" for a stored null so callers can concatenate or compare without a null check;
        // the setter still accepts and stores null.
        return notifier_key == null ? "" : notifier_key;
    }

    public void setNotifier_key(String notifier_key) {
        this.notifier_key = notifier_key;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public void setFooterline(String footerline) {
        this.footerline = footerline;
    }

    public String getLogo() {
        return logo == null ? "" : logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setExternal_id(int external_id) {
        this.external_id = external_id;
    }

    /**
     * Only null falls back to "en-GB"; any other stored value, blank included, is returned
     * unchanged.
     */
    public String getLanguageCode() {
        return language_code == null ? "en-GB" : language_code;
    }

    public void setLanguageCode(String language_code) {
        this.language_code = language_code;
    }

    /**
     * Creates the list on first use and keeps it in the field, so items added to the returned list
     * stay on this Location and later calls return the same list.
     */
    public List<Status> getStatuses() {
        if (statuses == null)
            statuses = new ArrayList<>();

        return statuses;
    }

    /**
     * Stores the given reference, not a copy; passing null makes the next getStatuses call create
     * a fresh empty list.
     */
    public void setStatuses(List<Status> statuses) {
        this.statuses = statuses;
    }

    public boolean isApk_visible() {
        return apk_visible;
    }

    public void setApk_visible(boolean apk_visible) {
        this.apk_visible = apk_visible;
    }

    public void setDate_visible(boolean date_visible) {
        this.date_visible = date_visible;
    }

    public void setDriver_visible(boolean driver_visible) {
        this.driver_visible = driver_visible;
    }

    public void setContractor_visible(boolean contractor_visible) {
        this.contractor_visible = contractor_visible;
    }

    public void setOwner_visible(boolean owner_visible) {
        this.owner_visible = owner_visible;
    }

    public void setRdw_btn_visible(boolean rdw_btn_visible) {
        this.rdw_btn_visible = rdw_btn_visible;
    }

    public void setDp_driver_visible(boolean dp_driver_visible) {
        this.dp_driver_visible = dp_driver_visible;
    }

    public void setDp_contractor_visible(boolean dp_contractor_visible) {
        this.dp_contractor_visible = dp_contractor_visible;
    }

    public void setDp_owner_visible(boolean dp_owner_visible) {
        this.dp_owner_visible = dp_owner_visible;
    }

    public boolean isVideo_enabled() {
        return video_enabled;
    }

    public void setVideo_enabled(boolean video_enabled) {
        this.video_enabled = video_enabled;
    }

    public float getSummer_a_threshold() {
        return summer_a_threshold;
    }

    public void setSummer_a_threshold(float summer_a_threshold) {
        this.summer_a_threshold = summer_a_threshold;
    }

    public float getSummer_n_threshold() {
        return summer_n_threshold;
    }

    public void setSummer_n_threshold(float summer_n_threshold) {
        this.summer_n_threshold = summer_n_threshold;
    }

    public float getWinter_a_threshold() {
        return winter_a_threshold;
    }

    public void setWinter_a_threshold(float winter_a_threshold) {
        this.winter_a_threshold = winter_a_threshold;
    }

    public float getWinter_n_threshold() {
        return winter_n_threshold;
    }

    public void setWinter_n_threshold(float winter_n_threshold) {
        this.winter_n_threshold = winter_n_threshold;
    }

    public float getAll_season_a_threshold() {
        return all_season_a_threshold;
    }

    public void setAll_season_a_threshold(float all_season_a_threshold) {
        this.all_season_a_threshold = all_season_a_threshold;
    }

    public float getAll_season_n_threshold() {
        return all_season_n_threshold;
    }

    public void setAll_season_n_threshold(float all_season_n_threshold) {
        this.all_season_n_threshold = all_season_n_threshold;
    }

    public float getTruck_tyre_a_threshold() {
        return truck_tyre_a_threshold;
    }

    public void setTruck_tyre_a_threshold(float truck_tyre_a_threshold) {
        this.truck_tyre_a_threshold = truck_tyre_a_threshold;
    }

    public float getTruck_tyre_n_threshold() {
        return truck_tyre_n_threshold;
    }

    public void setTruck_tyre_n_threshold(float truck_tyre_n_threshold) {
        this.truck_tyre_n_threshold = truck_tyre_n_threshold;
    }

    public boolean isCustomer_communication_visible() {
        return customer_communication_visible;
    }

    public void setCustomer_communication_visible(boolean customer_communication_visible) {
        this.customer_communication_visible = customer_communication_visible;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getBar_code_type() {
        return bar_code_type;
    }

    public void setBar_code_type(int bar_code_type) {
        this.bar_code_type = bar_code_type;
    }

    public boolean isMcc_button_visible() {
        return mcc_button_visible;
    }

    public void setMcc_button_visible(boolean mcc_button_visible) {
        this.mcc_button_visible = mcc_button_visible;
    }

    public boolean is_next_km_and_next_date_optional() {
        return is_next_km_and_next_date_optional;
    }

    public boolean hide_next_km_and_next_date() {
        return hide_next_km_and_next_date;
    }

    public boolean is_keylocker_enabled() {
        return is_keylocker_enabled;
    }

    /**
     * Writes the flag read by is_keylocker_enabled; these accessors follow the is_ field name
     * rather than the usual set/is prefixes.
     */
    public void set_keylocker_enabled(boolean is_keylocker_enabled) {
        this.is_keylocker_enabled = is_keylocker_enabled;
    }

    public boolean is_sharebox_enabled() {
        return is_sharebox_enabled;
    }

    public boolean is_acses_enabled() {
        return is_acses_enabled;
    }

    /**
     * Writes the flag that is_sharebox_enabled returns.
     */
    public void set_sharebox_enabled(boolean is_sharebox_enabled) { this.is_sharebox_enabled = is_sharebox_enabled; }

    public boolean is_customer_answered_checkin_mandatory() {
        return is_customer_answered_checkin_mandatory;
    }

    public void set_customer_answered_checkin_mandatory(boolean is_customer_answered_checkin_mandatory) {
        this.is_customer_answered_checkin_mandatory = is_customer_answered_checkin_mandatory;
    }

    public int getKeylocker_code() {
        return keylocker_code;
    }

    /**
     * Replaces the 1234 default; any int is accepted, including negatives and zero.
     */
    public void setKeylocker_code(int keylocker_code) {
        this.keylocker_code = keylocker_code;
    }

    public boolean isHu_visible() {
        return hu_visible;
    }

    public Integer getWeb_clock_omgeving_id() {
        // Declared as Integer but never returns null: a stored null becomes 0 through autoboxing.
        return web_clock_omgeving_id == null ? 0 : web_clock_omgeving_id;
    }

    public boolean is_dayplanner_enabled() {
        return is_dayplanner_enabled;
    }

    public boolean isAutomatically_assign_wo_when_check_started() {
        return automatically_assign_wo_when_check_started;
    }

    public boolean isAutomatically_assign_wo_when_intervention_fixed() {
        return automatically_assign_wo_when_intervention_fixed;
    }

    public boolean isDesk_check_in_enabled() {
        return desk_check_in_enabled;
    }

    public boolean accept_network_metrics() {
        return accept_network_metrics;
    }

}
