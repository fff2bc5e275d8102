package com.zoho.desk.asap.asap_tickets.entities

/* Stand-in for the help-desk portal SDK (not the real SDK): a ticket of the home's ticket cards. */
class TicketEntity {
    var id: String? = null
    var ticketNumber: String? = null
    var subject: String? = null
    var status: String? = null
}
