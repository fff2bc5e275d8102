// Stand-in for the help-desk portal SDK (not the real SDK). There is no support server yet, so
// creating a ticket always ends in the callback's onException.
package com.zoho.desk.asap.api;

import java.util.Map;

public class ZDPortalTicketsAPI {
    /**
     * @param ticket the ticket's fields (subject, description, departmentId...)
     * @param params extra request parameters, may be null
     */
    public static void createTicket(ZDPortalCallback.CreateTicketCallback callback, Map<String, Object> ticket,
                                    Map<String, String> params) {
        ZohoDeskPortalSDK.Logger.log("ticket not sent: " + ticket.get("subject"));
        callback.onException(new ZDPortalException("No support server is available; the ticket was not sent"));
    }
}
