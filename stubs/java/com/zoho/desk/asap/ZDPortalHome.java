// Stand-in for the help-desk portal SDK (not the real SDK): show() opens the portal's home on the
// portal's own activity (ZDPBaseActivity, on the platform renderer): its widgets, cards and
// tickets from the portal (ZDPHomeDataRepo).
package com.zoho.desk.asap;

import android.app.Activity;
import android.content.Intent;

import com.zoho.desk.asap.common.activities.ZDPBaseActivity;

public class ZDPortalHome {
    public static void show(Activity activity) {
        activity.startActivity(new Intent(activity, ZDPBaseActivity.class).putExtra("onLangChanged", "home"));
    }
}
