/*
 * Serializable holder for a single count, which defaults to 0 and has no setter.
 */
package com.dev.claireit.claireitdev.model;

import android.annotation.SuppressLint;

import java.io.Serializable;

@SuppressWarnings("unused")
@SuppressLint("ParcelCreator")
public class AssignedCount implements Serializable {
    private static final long serialVersionUID = 1L;
    private int count;

    public int getCount() {
        return count;
    }
}
