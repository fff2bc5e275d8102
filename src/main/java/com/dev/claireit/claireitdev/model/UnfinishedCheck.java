package com.dev.claireit.claireitdev.model;

import java.io.Serializable;

/**
 * Paused check of a checklist (Checklist.unfinished_check). url points at the progress file that
 * the pausing tablet uploaded and sent to v2/unfinished_checks/create.
 */
public class UnfinishedCheck implements Serializable {
    private static final long serialVersionUID = 1L;

    private String url;

    public String getUrl() {
        // "" for null, so callers can compare it without a null check.
        return url == null ? "" : url;
    }
}
