/*
 * Holds a redirect URL and button label. The fields are package-private, so code in this package
 * can read them directly and see null, while the getters turn null into an empty string.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;

public class ServiceBox implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	String redirect_url;
	String button_label;

	public String getRedirectURL() {
		if(redirect_url == null)
			return "";
		return redirect_url;
	}

	public void setRedirectURL(String redirect_url) {
		this.redirect_url = redirect_url;
	}

	public String getButtonLabel() {
		if(button_label == null)
			return "";
		return button_label;
	}

	public void setButtonLabel(String button_label) {
		this.button_label = button_label;
	}
}
