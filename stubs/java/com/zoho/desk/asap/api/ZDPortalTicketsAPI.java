// Stand-in for the help-desk portal SDK (not the real SDK). A ticket is sent to the portal
// (ZohoDeskPortalSDK.post), which stores it; without a signed-in user, or when the portal refuses
// the ticket, the callback's onException gets the reason.
package com.zoho.desk.asap.api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import com.zoho.desk.asap.api.response.Ticket;

import com.zoho.desk.asap.api.response.TicketsList;

import java.util.ArrayList;
import java.util.Map;

public class ZDPortalTicketsAPI {
    /**
     * @param ticket the ticket's fields (subject, description, departmentId...)
     * @param params extra request parameters, may be null
     */
    public static void createTicket(ZDPortalCallback.CreateTicketCallback callback, Map<String, Object> ticket,
                                    Map<String, String> params) {
        ZohoDeskPortalSDK sdk = ZohoDeskPortalSDK.current();
        if (sdk == null) {
            callback.onException(new ZDPortalException("ZohoDeskPortalSDK.getInstance has not been called"));
            return;
        }
        sdk.post("v1/tickets", ticket, true, new ZohoDeskPortalSDK.Answer() {
            @Override
            public void onData(JsonObject data) {
                ZohoDeskPortalSDK.Logger.log("ticket " + data.get("id") + " created: " + ticket.get("subject"));
                callback.onTicketCreated(new Gson().fromJson(data, Ticket.class));
            }

            @Override
            public void onException(ZDPortalException exception) {
                callback.onException(exception);
            }
        });
    }

    /**
     * The signed-in user's tickets (params: from, limit, departmentId...); without a signed-in
     * user the portal refuses them (onException).
     */
    public static void getTicketsList(ZDPortalCallback.TicketsCallback callback, Map<String, String> params) {
        ZohoDeskPortalSDK.get("v1/tickets", params, new TypeToken<ArrayList<Ticket>>() {}.getType(), ZohoDeskPortalSDK.result(callback, (ArrayList<Ticket> data) -> {
            TicketsList list = new TicketsList();
            list.setData(data);
            callback.onTicketsListDownloaded(list);
        }));
    }
}
