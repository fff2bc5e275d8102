// Stand-in for the help-desk portal SDK (not the real SDK): the portal's home widgets.
package com.zoho.desk.asap.api;

import com.google.gson.reflect.TypeToken;
import com.zoho.desk.asap.api.response.ASAPWidget;

import java.util.ArrayList;
import java.util.Map;

public class ZDPortalAPI {
    /** params: page (HOMEPAGE). */
    public static void getWidgetsList(ZDPortalCallback.WidgetsListCallback callback, Map<String, String> params) {
        ZohoDeskPortalSDK.get("v1/widgets", params, new TypeToken<ArrayList<ASAPWidget>>() {}.getType(), ZohoDeskPortalSDK.result(callback, (ArrayList<ASAPWidget> data) -> callback.onWidgetsListDownloaded(data)));
    }
}
