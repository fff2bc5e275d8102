/*
 * Serializable holder for a single pin string whose getter returns an empty string, never null,
 * when the value is unset.
 */
package com.dev.claireit.claireitdev.model;

import android.annotation.SuppressLint;

import java.io.Serializable;

@SuppressWarnings("ALL")
@SuppressLint("ParcelCreator")
public class AcsesPin implements Serializable {
    private static final long serialVersionUID = 1L;
    private String acses_pin;

    public String getAcses_pin() {
        return acses_pin == null ? "" : acses_pin;
    }
}
