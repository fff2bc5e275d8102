/*
 * Wraps a single Ticket; when none is set the getter returns a fresh Ticket that is not stored, so
 * edits to it are lost.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;

public class TicketWrap implements Serializable {
    private static final long serialVersionUID = 1L;
    private Ticket ticket;

    public Ticket getTicket() {
        if (ticket == null)
            return new Ticket();
        return ticket;
    }

    public void setTicket(Ticket ticket) {
        this.ticket = ticket;
    }
}
