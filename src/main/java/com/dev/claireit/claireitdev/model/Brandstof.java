/*
 * Serializable holder for one description string; the field is public and has a setter, yet
 * getBrandstof_omschrijving turns null into an empty string.
 */
package com.dev.claireit.claireitdev.model;

import android.annotation.SuppressLint;

import java.io.Serializable;

@SuppressWarnings("ALL")
@SuppressLint("ParcelCreator")
public class Brandstof implements Serializable {
    private static final long serialVersionUID = 1L;
    public String brandstof_omschrijving;

    /**
     * Reading the field directly and calling this getter can give different results when the value
     * is null.
     */
    public String getBrandstof_omschrijving() {
        return brandstof_omschrijving==null?"":brandstof_omschrijving;
    }

    public void setBrandstof_omschrijving(String brandstof_omschrijving) {
        this.brandstof_omschrijving = brandstof_omschrijving;
    }
}
