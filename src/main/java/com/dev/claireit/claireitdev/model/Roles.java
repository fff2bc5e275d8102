/*
 * Wraps a list of Role objects. A null list reads as a new empty list that is not stored, so
 * additions to it are lost.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Roles implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private ArrayList<Role> roles;

	public ArrayList<Role> getRoles() {
		if(roles == null)
			return new ArrayList<Role>();
		return roles;
	}

	public void setRoles(ArrayList<Role> roles) {
		this.roles = roles;
	}
}
