// Stand-in for the help-desk SDK's common module (not the real SDK): unit conversion.
package com.zoho.desk.common;

import android.content.Context;

public class ZohoDeskCommonUtil {
    /** dp in pixels for the context's display density. */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
