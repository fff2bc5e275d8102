/*
 * Holds a list of cabinets as one Serializable value, and its getter never returns null.
 */
package com.dev.claireit.claireitdev.model;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.ArrayList;

@SuppressLint("ParcelCreator")
public class ShareboxCabinets implements Serializable {
    private final static long serialVersionUID = 1L;
    private ArrayList<ShareboxCabinet> cabinets;

    public ArrayList<ShareboxCabinet> getCabinets() {
        // A missing list gives a new empty list that is not stored, so additions to it are lost.
        return cabinets == null ? new ArrayList<>() : cabinets;
    }
}
