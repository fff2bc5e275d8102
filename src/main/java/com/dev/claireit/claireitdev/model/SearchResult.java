/*
 * Holds one search hit for an appointment: work order number, appointment time, vehicle, customer
 * and location. Many fields are only written through setters whose names do not always match the
 * field. The work order number sits in wo_nr, the appointment id in id, the status in
 * appointment_status_identifier and the date in time_car_app. String getters other than
 * getReg_number turn null into an empty string.
 */
package com.dev.claireit.claireitdev.model;

public class SearchResult
{
	private String wo_nr;
	private int id;
    private String time_car_app;
    private String interventions;
    private boolean is_local;
    private boolean is_legacy;
    private boolean is_money;
    private boolean is_star;
    private boolean is_shop;
    private int dealer_id;
    private Location dealer_location;
    private int dealer_location_id;
    private String make;
    private String model;
    private String vin_number;
    private String customer_name;
    private String customer_surname;
    private String customer_email;
    private String reg_number;
    private int appointment_status_identifier;
    
    private boolean car_check_started;
    
    private String check_paused_at;
    
    /**
     * Get wo number
     * @return the wo_nr
     */
    public String getWo_number() {
    	if(wo_nr == null)
    		return "";
    	
    	return wo_nr;
    }
    
    /**
     * Set wo number
     * @param wo_number
     */
    public void setWo_number(String wo_number) {
    	this.wo_nr = wo_number;
    }
	
    /**
     * Get the date
     * @return the date part of time_car_app
     */
    public String getDate() {
    	if(time_car_app == null)
    		return "";
    	
    	// Returns the text before the first 'T', so a value of the form dateTtime yields only the
    	// date part. The stored value must contain a 'T'; otherwise indexOf gives -1 and
    	// substring(0, -1) throws StringIndexOutOfBoundsException.
    	return time_car_app.substring(0, time_car_app.indexOf("T"));
    }
    
    /**
     * Set date
     * @param date
     */
    public void setDate(String date) {
    	// Stores the whole value unchanged; trimming to the date happens only on read in getDate.
    	this.time_car_app = date;
    }
    
    //Set interventions
    public void setInterventions(String interventions) {
    	this.interventions = interventions;
    }
    
    //Set car checks started
    public void setCar_check_started(boolean car_check_started) {
    	this.car_check_started = car_check_started;
    }
    
    //Set is_local
    public void setIs_local(boolean is_local)
    {
    	this.is_local = is_local;
    }
    
    //Set is_legacy
    public void setIs_legacy(boolean is_legacy)
    {
    	this.is_legacy = is_legacy;
    }
    
    public void setIs_money(boolean is_money) {
    	this.is_money = is_money;
    }
    
    public void setIs_star(boolean is_star) {
    	this.is_star = is_star;
    }
    
    public void setIs_shop(boolean is_shop) {
    	this.is_shop = is_shop;
    }
    
    public int getStatus_identifier() {
    	return appointment_status_identifier;
    }
    
    public void setStatus_identifier(int status_identifier) {
    	this.appointment_status_identifier = status_identifier;
    }
    
    public int getAppointment_id() {
    	return id;
    }
    
    public void setAppointment_id(int appointmentId) {
    	this.id = appointmentId;
    }

    public void setDealer_id(int dealer_id) {
    	this.dealer_id = dealer_id;
    }
    
    public void setDealer_location_id(int dealer_location_id) {
    	this.dealer_location_id = dealer_location_id;
    }

	public Location getDealer_location() {
		// Returns a new empty Location each time none is set, without storing it, so changes to it
		// are not kept.
		if(dealer_location == null)
			return new Location();
		return dealer_location;
	}

	public void setDealer_location(Location dealer_location) {
		this.dealer_location = dealer_location;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setMake(String make) {
		this.make = make;
	}

	public void setVin_number(String vin_number) {
		this.vin_number = vin_number;
	}

	/** Return the registration number
	 * 
	 * @return the registration number
	 */
	public String getReg_number() {
		// Unlike the other string getters here, returns null when no registration number is set.
		return reg_number;
	}
	
	/** Set the registration number for
	 * the car
	 * @param reg_number
	 */
	public void setReg_number(String reg_number) {
		this.reg_number = reg_number;
	}

	public void setCustomer_name(String customer_name) {
		this.customer_name = customer_name;
	}

	public void setCustomer_surname(String customer_surname) {
		this.customer_surname = customer_surname;
	}

	public void setCustomer_email(String customer_email) {
		this.customer_email = customer_email;
	}

	public String getCheck_paused_at()
	{
		if(check_paused_at == null)
			return "";
		return check_paused_at;
	}

	public void setCheck_paused_at(String check_paused_at)
	{
		this.check_paused_at = check_paused_at;
	}
}
