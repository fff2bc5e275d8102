// Stand-in for the help-desk portal SDK (not the real SDK): a ticket, read from the portal's answer.
package com.zoho.desk.asap.api.response;

import java.util.ArrayList;

public class Ticket {
    private String id;
    private String ticketNumber;
    private String subject;
    private String status;

    public String getId() {
        return id;
    }

    /** The ticket's number (the portal numbers tickets by their id). */
    public String getTicketNumber() {
        return ticketNumber != null ? ticketNumber : id;
    }
}
