/*
 * Keeps a WebSocket open to the notification server, subscribes it to the current location's queue
 * and turns incoming JSON into calls on an AppointmentWebSocketInterface. The constructor connects
 * at once. onOpen subscribes and onMessage routes by topic. onClosing and onFailure unsubscribe
 * and call reconnect, which pauses up to a second and opens a new socket. The listener also
 * supplies the Context used to read the user id and location key.
 */
package com.dev.claireit.claireitdev.util;

import com.dev.claireit.claireitdev.activity.ClaireApplication;
import com.dev.claireit.claireitdev.model.WSArrayMessage;
import com.dev.claireit.claireitdev.model.WSIDMessage;
import com.dev.claireit.claireitdev.model.WSMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class AppointmentWebSocket extends WebSocketListener {
    private AppointmentWebSocketInterface listener;
    private boolean wsConnected;
    private WebSocket ws;
    private boolean wsReconnect;
    /**
     * Lets onOpen tell the listener whether this open is the first one or a reconnect.
     */
    private boolean wsFirstConnect;
    private String url;

    public AppointmentWebSocket(AppointmentWebSocketInterface listener, String baseUrl) {
        this.listener = listener;

        wsFirstConnect = true;

        wsReconnect = true;

        url = baseUrl;

        connectWS();
    }

    private void connectWS() {

        // Falls back to client_id 0 when the listener has no Context, so the connection is still
        // attempted.
        int id = 0;

        if (listener.getContext() != null)
            id = ClaireApplication.getUser(listener.getContext()).getId();

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
            .url(this.url + "/connect?client_id=" + id)
            .build();
        // The socket reports back to this object, so the callbacks below run for it. A new
        // OkHttpClient is built on every connect and reconnect.
        ws = client.newWebSocket(request, this);
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        super.onOpen(webSocket, response);
        String notifierKey = "";

        if (listener.getContext() != null)
            notifierKey = ClaireApplication.getLocation(listener.getContext()).getNotifier_key();

        // A _type 1 message subscribes to the location queue; the _type 2 messages sent when
        // closing or failing unsubscribe from it.
        webSocket.send("{\"_type\": 1, \"_queues\":\"location-" + notifierKey + "\"}");
        wsConnected = true;

        // Passes false on the first open and true on every later open, for example after a drop
        // and reconnect.
        listener.wsConnected(!wsFirstConnect);
        wsFirstConnect = false;
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        super.onMessage(webSocket, text);
        Gson gson;

        // Three message shapes are tried in order. The first parse whose handling finishes without
        // an exception returns, even if no topic matched. Any exception, such as one from a null
        // topic, moves on to the next shape.
        try {
            WSMessage message;

            gson = new GsonBuilder().create();
            message = gson.fromJson(text, WSMessage.class);
            String topic = message.get_topic();

            if (
                topic.equals("AppointmentAssignmentUpdatedMessage") ||
                topic.equals("AppointmentUpdatedMessage") ||
                topic.equals("RefreshAppointmentsListMessage")
            ) {
                listener.wsAppointmentMessage(message);
            } else if (
                topic.equals("AppointmentNoteCreatedMessage") ||
                topic.equals("AppointmentNoteUpdatedMessage") ||
                topic.equals("AppointmentNoteDeletedMessage") ||
                topic.equals("CarAttachmentAddedMessage") ||
                topic.equals("CarAttachmentRemovedMessage")
            ) {
                // AppointmentNoteCreatedMessage and AppointmentNoteUpdatedMessage also appear in
                // the last group. This branch is tested first, so they reach wsAttachmentMessage
                // instead.
                listener.wsAttachmentMessage(message);
            } else if (message.get_topic().equals("CarInOutOfShopMessage")) {
                listener.wsCarInOutOfShopMessage(message);
            } else if (
                topic.equals("PinUpdateMessage") ||
                topic.equals("PinDeleteMessage") ||
                topic.equals("AppointmentCheckUpdatedMessage") ||
                topic.equals("AppointmentStatusUpdatedMessage") ||
                topic.equals("QuestionResultUpdateMessage") ||
                topic.equals("TyreReplacementAddedMessage") ||
                topic.equals("TyreReplacementUpdateMessage") ||
                topic.equals("TyreReplacementRemovedMessage") ||
                topic.equals("AppointmentNoteCreatedMessage") ||
                topic.equals("AppointmentNoteUpdatedMessage") ||
                topic.equals("InterventionCreatedMessage") ||
                topic.equals("CustomcomUpdatedMessage")
            ) {
                listener.wsRefreshMessage(message.get_appointment_id());
            }

            return;
        } catch (Exception ignored) { }

        try {
            WSArrayMessage message;

            gson = new GsonBuilder().create();
            message = gson.fromJson(text, WSArrayMessage.class);

            // Reached only when the WSMessage attempt threw. Here only InterventionUpdatedMessage
            // leads to a refresh.
            if (message.get_topic().equals("InterventionUpdatedMessage"))
                listener.wsRefreshMessage(message.get_appointment_id());

            return;
        } catch (Exception ignored) { }

        try {
            WSIDMessage message;

            gson = new GsonBuilder().create();
            message = gson.fromJson(text, WSIDMessage.class);

            String topic = message.get_topic();

            // AppointmentNoteDeletedMessage is also handled by the first shape, so this branch
            // sees it only when that attempt threw.
            if (
                topic.equals("InterventionDeletedMessage") ||
                topic.equals("AppointmentNoteDeletedMessage")
            ) {
                listener.wsRefreshMessage(message.get_appointment_id());
            }
        } catch (Exception ignored) { }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        super.onClosing(webSocket, code, reason);

        try {
            String notifierKey = "";

            if (listener != null && listener.getContext() != null)
                notifierKey = ClaireApplication.getLocation(listener.getContext())
                    .getNotifier_key();

            webSocket.send("{\"_type\": 2, \"_queues\":\"location-" + notifierKey + "\"}");
        } catch (Exception ignored) { }

        wsConnected = false;
        reconnect();
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        super.onFailure(webSocket, t, response);

        try {
            webSocket.send("{\"_type\": 2, \"_queues\":\"location-" + ClaireApplication.getLocation(listener.getContext()).getNotifier_key() + "\"}");
        } catch (Exception ignored) { }

        wsConnected = false;

        reconnect();
    }

    /**
     * Synchronized so wait can be called. wait(1000) releases the monitor and pauses up to a
     * second before the new connect. The listener is told of the drop before the old socket is
     * cancelled. The finally block reconnects only while a listener remains.
     */
    public synchronized void reconnect() {
        if (!wsReconnect)
            return;

        try {
            if (listener != null)
                listener.wsDisconnected();
            if (ws != null)
                ws.cancel();
            this.wait(1000);
        } catch (Exception ignored) {
        } finally {
            if (listener != null)
                connectWS();
        }
    }

    public synchronized void disconnectWS() {
        // Cleared first, so any later close or failure callback returns early from reconnect.
        wsReconnect = false;

        if (ws != null) {
            try {
                String notifierKey = ClaireApplication.getLocation(listener.getContext()).getNotifier_key();
                ws.send("{\"_type\": 2, \"_queues\":\"location-" + notifierKey + "\"}");
            } catch (Exception ignored) { }

            ws.cancel();
            ws = null;
        }

        if (listener != null)
            listener.wsDisconnected();

        // With the listener gone, a reconnect that is still waiting skips connectWS in its finally
        // block.
        listener = null;
    }

    public boolean isConnected() {
        return wsConnected;
    }
}
