// Stand-in for the help-desk portal SDK (not the real SDK): the plain home screen that
// ZDPortalHome.show opens until the portal's own screens are in the build. It shows the app's
// name, coloured with the configured portal theme.
package com.zoho.desk.asap;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zoho.desk.asap.common.ZDPortalConfiguration;
import com.zoho.desk.asap.common.utils.ZDPTheme;

public class StandInHomeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZDPTheme theme = ZDPortalConfiguration.getTheme();
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(getApplicationInfo().loadLabel(getPackageManager()));
        title.setTextSize(20);
        title.setPadding(32, 32, 32, 32);
        if (theme != null) {
            title.setBackgroundColor(theme.getColorPrimary());
            title.setTextColor(Color.WHITE);
            getWindow().setStatusBarColor(theme.getColorPrimaryDark());
            screen.setBackgroundColor(theme.isDark() ? Color.BLACK : Color.WHITE);
        }
        screen.addView(title);
        setContentView(screen);
    }
}
