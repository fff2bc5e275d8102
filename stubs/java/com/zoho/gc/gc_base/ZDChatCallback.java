package com.zoho.gc.gc_base;

import android.app.Activity;

/** Stand-in: the callbacks and hooks the chat code hands to and takes from the host app. */
public interface ZDChatCallback {

    /** Told when a clear-data request has finished. */
    interface ZDClearDataCallback {
        void onSuccess();

        void onFailed(Exception exception);
    }

    /** A hook the host registers; the chat invokes it with what it needs answered. */
    interface ZDHook<T> {
        void invoke(T value);
    }

    /** Answers the chat's request for a user token. */
    interface ZDTokenHook {
        void onTokenReceived(String token);

        void goAsGuest();

        void onFailed(Exception exception);
    }

    /** What the help-desk portal lends the chat: articles, tickets and the other chat. */
    interface ZDAsapHook {
        void showKbDetails(Activity activity, String permaLink);

        void getArticleDetails(String articleLink, ZDArticleSuccess onSuccess);

        void showSaleIqChat(Activity activity);

        boolean isSaleIqEnabled();

        void showSubmitTicket(Activity activity, String subject, String description, ZDTicketSuccess ticketSuccessCallback);

        interface ZDArticleSuccess {
            void onSuccess(String articleUrl, String title, String description);
        }

        interface ZDTicketSuccess {
            void onSuccess(String ticketNumber);
        }
    }
}
