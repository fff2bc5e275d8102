/*
 * Serializable pair of a name and a table key for a locker; both getters return an empty string
 * instead of null, so callers need no null checks.
 */
package com.dev.claireit.claireitdev.model;

import android.annotation.SuppressLint;

import java.io.Serializable;

@SuppressLint("ParcelCreator")
public class AcsesLocker implements Serializable {

    private static final long serialVersionUID = 1L;
    private String name;
    private String tablekey;

    public String getTablekey() {
        return tablekey == null ? "" : tablekey;
    }

    public String getName() {
        return name == null ? "" : name;
    }
}
