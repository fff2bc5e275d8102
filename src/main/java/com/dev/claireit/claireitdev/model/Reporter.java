package com.dev.claireit.claireitdev.model;

import java.io.Serializable;

/**
 * Reporter of a Ticket. No code reads its fields yet.
 */
public class Reporter implements Serializable {
    private static final long serialVersionUID = 1L;
}
