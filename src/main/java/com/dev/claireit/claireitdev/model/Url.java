/*
 * Wraps a single URL string whose getter returns an empty string in place of null.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;

public class Url implements Serializable {
    private static final long serialVersionUID = 1L;

    public String URL;

    public String getUrl () { return URL == null ? "" : URL; }
    public void setUrl (String value) { this.URL = value; }
}
