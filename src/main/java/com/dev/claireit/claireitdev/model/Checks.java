/*
 * Wrapper for a list of checks.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Checks implements Serializable
{
    private static final long serialVersionUID = 1L;

    public ArrayList<Check> checks;

    public Checks() {
    }

    public ArrayList<Check> getChecks(){
        // A null list gives a new empty list that is not stored, so items added to it are lost.
        return checks == null ? new ArrayList<Check>(): checks;
    }

    public void setChecks(ArrayList<Check> checks){
        this.checks = checks;
    }
}
