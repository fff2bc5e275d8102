// Stand-in for the help-desk portal SDK (not the real SDK): the portal's colours.
package com.zoho.desk.asap.common.utils;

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

    public boolean isDark() {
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
