/*
 * Wraps a list of Status objects; when none is set the getter returns a new empty list that is not
 * stored, so additions to it are dropped.
 */
package com.dev.claireit.claireitdev.model;

import java.util.ArrayList;
import java.util.List;

public class Statuses {
    private List<Status> statuses;

    public List<Status> getStatuses() {
        if (statuses == null)
            return new ArrayList<>();
        return statuses;
    }

    public void setStatuses(List<Status> statuses) {
        this.statuses = statuses;
    }
}
