// Stand-in for the help-desk portal SDK (not the real SDK): the user's tickets.
package com.zoho.desk.asap.api.response;

import java.util.ArrayList;

public class TicketsList {
    private ArrayList<Ticket> data;

    public ArrayList<Ticket> getData() {
        return data;
    }

    public void setData(ArrayList<Ticket> data) {
        this.data = data;
    }
}
