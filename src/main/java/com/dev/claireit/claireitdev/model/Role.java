/*
 * Account role holding an id and a name; getName returns "" for a null name, so callers need no
 * null check.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;

/**
 * Account role; User.role_id refers to its id.
 */
public class Role implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name == null ? "" : name;
    }
}
