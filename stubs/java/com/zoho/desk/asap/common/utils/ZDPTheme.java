// Stand-in for the help-desk portal SDK (not the real SDK): the portal's colours (the ones the app
// does not set follow the theme's mode).
package com.zoho.desk.asap.common.utils;

import android.graphics.Color;

public class ZDPTheme {
    private final boolean dark;
    private final int colorPrimary;
    private final int colorAccent;
    private final int colorPrimaryDark;

    private ZDPTheme(Builder builder) {
        dark = builder.dark;
        colorPrimary = builder.colorPrimary;
        colorAccent = builder.colorAccent;
        colorPrimaryDark = builder.colorPrimaryDark;
    }

    public boolean isDarkMode() {
        return dark;
    }

    public int getColorPrimary() {
        return colorPrimary;
    }

    public int getColorAccent() {
        return colorAccent;
    }

    public int getColorPrimaryDark() {
        return colorPrimaryDark;
    }

    public int getItemBackground() {
        return Color.parseColor(dark ? "#1E1E1E" : "#FFFFFF");
    }

    public int getWindowBackground() {
        return Color.parseColor(dark ? "#121212" : "#F5F5F5");
    }

    public int getTextColorPrimary() {
        return Color.parseColor(dark ? "#FFFFFF" : "#212121");
    }

    public int getTextColorSecondary() {
        return Color.parseColor(dark ? "#BDBDBD" : "#757575");
    }

    public int getColorOnPrimary() {
        return Color.WHITE;
    }

    public int getIconTint() {
        return Color.parseColor(dark ? "#BDBDBD" : "#616161");
    }

    public int getDivider() {
        return Color.parseColor(dark ? "#33FFFFFF" : "#1F000000");
    }

    public int getListSelector() {
        return Color.parseColor(dark ? "#33FFFFFF" : "#1F000000");
    }

    public int getHint() {
        return Color.parseColor("#9E9E9E");
    }

    public int getFormFieldBorder() {
        return Color.parseColor(dark ? "#616161" : "#BDBDBD");
    }

    public int getErrorColor() {
        return Color.parseColor(dark ? "#EF5350" : "#D32F2F");
    }

    public static class Builder {
        private final boolean dark;
        private int colorPrimary;
        private int colorAccent;
        private int colorPrimaryDark;

        public Builder(boolean dark) {
            this.dark = dark;
        }

        public Builder setColorPrimary(int colorPrimary) {
            this.colorPrimary = colorPrimary;
            return this;
        }

        public Builder setColorAccent(int colorAccent) {
            this.colorAccent = colorAccent;
            return this;
        }

        public Builder setColorPrimaryDark(int colorPrimaryDark) {
            this.colorPrimaryDark = colorPrimaryDark;
            return this;
        }

        public ZDPTheme build() {
            return new ZDPTheme(this);
        }
    }
}
