/*
 * Callback contract for AppointmentWebSocket: connection changes, topic-routed messages, an
 * appointment id to refresh, and the Context the socket uses to look up the user and location.
 */
package com.dev.claireit.claireitdev.util;

import android.content.Context;

import com.dev.claireit.claireitdev.model.WSMessage;

public interface AppointmentWebSocketInterface {
    void wsConnected(boolean reconnect);

    void wsDisconnected();

    void wsRefreshMessage(int appointmentId);

    void wsAppointmentMessage(WSMessage message);

    void wsAttachmentMessage(WSMessage message);

    void wsCarInOutOfShopMessage(WSMessage message);

    Context getContext();
}
