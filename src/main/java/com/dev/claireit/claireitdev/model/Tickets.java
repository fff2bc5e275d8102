/*
 * Wraps a list of Ticket objects; with no list set, getTickets returns a new empty list on each
 * call without storing it, so items added to that list are dropped.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Tickets implements Serializable {
    private static final long serialVersionUID = 1L;
    private ArrayList<Ticket> tickets;

    public ArrayList<Ticket> getTickets() {
        if (tickets == null)
            return new ArrayList<>();
        return tickets;
    }

    public void setTickets(ArrayList<Ticket> tickets) {
        this.tickets = tickets;
    }
}
