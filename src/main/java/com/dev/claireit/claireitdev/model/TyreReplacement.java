/*
 * Holds one tyre replacement entry: its own id, the question result and tyre ids it links to, the
 * measured profile, a price, the customer's answer, a mechanic-fixed flag, a remark, a creation
 * time and an optional Tyre object. It has no logic beyond getters and setters, and getTyre gives
 * a default object when none is set.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;

/**
 * Tyre Replacement
 * @see java.io.Serializable
 */
public class TyreReplacement  implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Ints default to 0, so a record that was never filled reads 0 for each of these ids.
     */
    private int tyre_replacement_id, question_result_id, tyre_id;
    /**
     * Both default to 0.0; nothing here checks that the values are positive.
     */
    private float profile, price;
    private boolean customer_answer, mechanic_fixed;
    /**
     * Unlike the string getters in the other model classes, getRemark and getCreated_on return
     * these as stored, so they can be null.
     */
    private String remark, created_on;

    /**
     * getTyre returns a new Tyre each time this is null and does not store it, so changes made to
     * that returned object are not kept; call setTyre to attach a Tyre that lasts.
     */
    private Tyre tyre;

    /**
     * Get
     * @return tyre_replacement_id
     */
    public int getTyre_replacement_id () { return tyre_replacement_id; }
    /**
     * Set
     */
    public void setTyre_replacement_id (int tyre_replacement_id) { this.tyre_replacement_id = tyre_replacement_id; }

    /**
     * Get
     * @return question_result_id
     */
    public int getQuestion_result_id () { return question_result_id; }
    /**
     * Set
     */
    public void setQuestion_result_id (int question_result_id) { this.question_result_id = question_result_id; }

    /**
     * Get
     * @return tyre_id
     */
    public int getTyre_id () { return tyre_id; }
    /**
     * Set
     */
    public void setTyre_id (int tyre_id) { this.tyre_id = tyre_id; }

    /**
     * Get
     * @return price
     */
    public float getPrice () { return price; }
    /**
     * Set
     */
    public void setPrice (float price) { this.price = price; }

    /**
     * Get
     * @return customer_answer
     */
    public boolean getCustomer_answer () { return customer_answer; }
    /**
     * Set
     */
    public void setCustomer_answer (boolean customer_answer) { this.customer_answer = customer_answer; }

    /**
     * Get
     * @return remark
     */
    public String getRemark () { return remark; }
    /**
     * Set
     */
    public void setRemark (String remark) { this.remark = remark; }

    /**
     * Get
     * @return mechanic_fixed
     */
    public boolean isMechanic_fixed () { return mechanic_fixed; }
    /**
     * Set
     */
    public void setMechanic_fixed (boolean mechanic_fixed) { this.mechanic_fixed = mechanic_fixed; }

    /**
     * Get
     * @return created_on
     */
    public String getCreated_on () { return created_on; }
    /**
     * Set
     */
    public void setCreated_on (String created_on) { this.created_on = created_on; }

    /**
     * Get, or a new Tyre if none is set
     * @return tyre
     */
    public Tyre getTyre () { return tyre == null ? new Tyre () : tyre; }
    /**
     * Set
     */
    public void setTyre (Tyre tyre) { this.tyre = tyre; }

    /**
     * The tread depth recorded for this replacement; no range is enforced.
     */
    public float getProfile () { return profile; }
    public void setProfile (float profile) { this.profile = profile; }
}
