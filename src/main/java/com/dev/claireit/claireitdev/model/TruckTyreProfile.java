/*
 * Records one tyre slot on a truck, identified by axle and position, with its measured profile,
 * status, customer and mechanic outcomes, notes and the Tyre fitted there. The only constructor
 * takes axle and position, so each instance starts tied to a slot and the other fields stay at
 * their defaults until set.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;

public class TruckTyreProfile implements Serializable {
    private static final long serialVersionUID = 1L;
    private int car_id;
    private int axle;
    private int position;
    /**
     * Starts at 0.0 and is not range-checked by the setter.
     */
    private float profile;
    private int tyre_id;
    private int status;
    private boolean customer_ok;
    private boolean mechanic_fixed;
    private String mechanic_notes;
    private String remarks;
    private Tyre tyre;
    private String picture;
    private String updated_on;


    /**
     * No no-argument constructor is declared, so any code that creates instances must supply both
     * values.
     */
    public TruckTyreProfile(int axle, int position) {
        this.axle = axle;
        this.position = position;
    }

    public int getCar_id() {
        return car_id;
    }

    public void setCar_id(int car_id) {
        this.car_id = car_id;
    }

    public int getAxle() {
        return axle;
    }

    public void setAxle(int axle) {
        this.axle = axle;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public float getProfile() {
        return profile;
    }

    public void setProfile(float profile) {
        this.profile = profile;
    }

    public int getTyre_id() {
        return tyre_id;
    }

    public void setTyre_id(int tyre_id) {
        this.tyre_id = tyre_id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isCustomer_ok() {
        return customer_ok;
    }

    public void setCustomer_ok(boolean customer_ok) {
        this.customer_ok = customer_ok;
    }

    public boolean isMechanic_fixed() {
        return mechanic_fixed;
    }

    public void setMechanic_fixed(boolean mechanic_fixed) {
        this.mechanic_fixed = mechanic_fixed;
    }

    public String getMechanic_notes() {
        // Unlike getUpdated_on, the notes and remarks getters return null when unset.
        return mechanic_notes;
    }

    public void setMechanic_notes(String mechanic_notes) {
        this.mechanic_notes = mechanic_notes;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public Tyre getTyre() {
        // The new Tyre is stored, so repeated calls return the same object and edits to it persist
        // on this profile.
        if (tyre == null)
            tyre = new Tyre();
        return tyre;
    }

    public void setTyre(Tyre tyre) {
        this.tyre = tyre;
    }

    public String getUpdated_on() {
        if (updated_on == null)
            return "";
        return updated_on;
    }

    public void setUpdated_on(String updated_on) {
        this.updated_on = updated_on;
    }

}
