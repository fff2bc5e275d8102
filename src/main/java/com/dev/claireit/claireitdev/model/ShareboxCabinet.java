/*
 * Holds a cabinet's id, location id, location name and serial number as a serializable value
 * object. The int fields read as 0 until set, while the string getters return an empty string
 * instead of null without changing the stored fields.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;

public class ShareboxCabinet implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private int cabinet_id;
	private int location_id;
	private String location;
	private String location_serial_no;
	
	//Getters & Setters
	public int getCabinet_id() {
		return cabinet_id;
	}
	public void setCabinet_id(int cabinet_id) {
		this.cabinet_id = cabinet_id;
	}
	public int getLocation_id() {
		return location_id;
	}
	public void setLocation_id(int location_id) {
		this.location_id = location_id;
	}
	public String getLocation() {
		if(location == null)
			return "";
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public String getLocation_serial_no() {
		if(location_serial_no == null)
			return "";
		return location_serial_no;
	}
	public void setLocation_serial_no(String location_serial_no) {
		this.location_serial_no = location_serial_no;
	}
}
