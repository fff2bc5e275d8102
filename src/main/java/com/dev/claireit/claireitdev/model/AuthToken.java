/*
 * Holds a session token and a second token string; it is not Serializable, and both getters turn
 * null into an empty string.
 */
package com.dev.claireit.claireitdev.model;

import android.annotation.SuppressLint;

@SuppressWarnings("unused")
@SuppressLint("ParcelCreator")
public class AuthToken{
    private String token;

    private String zoho_asap_jwt;


    public String getToken() {
        return token==null?"":token;
    }

    public String getZoho_asap_jwt() {
        return zoho_asap_jwt==null? "" : zoho_asap_jwt;
    }
}
