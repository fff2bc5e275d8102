/*
 * Wrapper for a list of checklists.
 */
package com.dev.claireit.claireitdev.model;

import java.util.ArrayList;

public class Checklists  {
    private static final long serialVersionUID = 1L;

    public ArrayList<Checklist> checklists;

    public Checklists() {
    }

    public ArrayList<Checklist> getChecklists(){
        // A null list gives a new empty list that is not stored, so items added to it are lost.
        return checklists == null ? new ArrayList<Checklist>(): checklists;
    }

    public void setChecklists(ArrayList<Checklist> checklists){
        this.checklists = checklists;
    }
}
