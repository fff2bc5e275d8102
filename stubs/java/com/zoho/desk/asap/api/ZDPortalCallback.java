// Stand-in for the help-desk portal SDK (not the real SDK).
package com.zoho.desk.asap.api;

import com.zoho.desk.asap.api.response.Ticket;

/**
 * The callbacks of the portal calls.
 */
public interface ZDPortalCallback {
    interface SetUserCallback {
        void onUserSetSuccess();

        void onException(ZDPortalException exception);
    }

    interface CreateTicketCallback {
        void onTicketCreated(Ticket ticket);

        void onException(ZDPortalException exception);
    }
}
