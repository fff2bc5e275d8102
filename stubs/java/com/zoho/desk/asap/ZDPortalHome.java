// Stand-in for the help-desk portal SDK (not the real SDK). The portal's own screens are not part
// of this build: show() opens the stand-in's plain home screen (StandInHomeActivity).
package com.zoho.desk.asap;

import android.app.Activity;
import android.content.Intent;

public class ZDPortalHome {
    public static void show(Activity activity) {
        activity.startActivity(new Intent(activity, StandInHomeActivity.class));
    }
}
