/*
 * Holds a username and a secret string as a Serializable value; both getters return "" instead of
 * null, so an unset value cannot be told apart from an empty one.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;

public class TicketChat implements Serializable {
    private static final long serialVersionUID = 1L;
    private String secret;
    private String username;

    public String getSecret() {
        if (secret == null)
            return "";
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getUsername() {
        if (username == null)
            return "";
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
