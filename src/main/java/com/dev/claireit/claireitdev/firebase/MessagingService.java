/*
 * Receives push messages through Firebase Cloud Messaging and passes each message's data map, with
 * the app icon, to the imported portal SDK's notification handler.
 */
package com.dev.claireit.claireitdev.firebase;

import androidx.annotation.NonNull;

import com.dev.claireit.claireitdev.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zoho.desk.asap.common.ZDPortalConfiguration;

public class MessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        ZDPortalConfiguration.handleNotification(getApplicationContext(), remoteMessage.getData(), R.mipmap.icon);
    }

    @Override
    public void onNewToken(@NonNull String s) {
        // A new token is neither stored nor sent anywhere; only the base implementation runs.
        super.onNewToken(s);
    }
}
