// Stand-in for the help-desk portal SDK (not the real SDK): the chats the portal's home opens (its
// chat cards), lent by the live-chat module (ZDPortalLiveChat registers it in DeskCommonUtil).
package com.zoho.desk.asap.common.utils;

import android.app.Activity;

public interface ZDPDeskChatInterface {
    void startChat(Activity activity);

    void startBusinessMessenger(Activity activity);

    void startZIABot(Activity activity);
}
