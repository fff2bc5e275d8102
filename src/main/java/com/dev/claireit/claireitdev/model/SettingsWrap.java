/*
 * Wraps a list of Settings. When the list is null, the getter returns a new empty list each time
 * without storing it.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;
import java.util.ArrayList;

public class SettingsWrap implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private ArrayList<Settings> settings;

	public ArrayList<Settings> getSettings() {
		if(settings == null)
			return new ArrayList<Settings>();
		return settings;
	}

	public void setSettings(ArrayList<Settings> settings) {
		this.settings = settings;
	}
}
