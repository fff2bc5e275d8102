// Stand-in for the help-desk portal SDK (not the real SDK). The portal's screens are not part of
// this build: show() opens nothing and only logs.
package com.zoho.desk.asap;

import android.app.Activity;

import com.zoho.desk.asap.api.ZohoDeskPortalSDK;

public class ZDPortalHome {
    public static void show(Activity activity) {
        ZohoDeskPortalSDK.Logger.log("portal home requested by " + activity.getClass().getSimpleName() + "; not available");
    }
}
