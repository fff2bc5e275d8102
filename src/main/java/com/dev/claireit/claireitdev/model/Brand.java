/*
 * Serializable brand with a name and a VIN prefix; the fields are public, so reading them directly
 * can give null while the getters give an empty string.
 */
package com.dev.claireit.claireitdev.model;

import android.annotation.SuppressLint;

import java.io.Serializable;

@SuppressWarnings("ALL")
@SuppressLint("ParcelCreator")
public class Brand implements Serializable {
    private static final long serialVersionUID = 1L;
    public String name;
    public String vin_prefix;

    public String getName() {
        return name == null ? "" : name;
    }

    public String getVin_prefix() {
        return vin_prefix == null ? "" : vin_prefix;
    }
}
