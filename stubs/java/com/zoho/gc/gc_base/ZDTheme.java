package com.zoho.gc.gc_base;

import android.graphics.Color;

/** Stand-in: the chat colours, light or dark, made by its Builder. */
public class ZDTheme {
    private final boolean darkMode;
    private int colorPrimary;
    private int colorPrimaryDark;
    private int colorAccent;
    private int colorOnPrimary;
    private int textColorPrimary;
    private int textColorSecondary;
    private int leftBubbleColor;
    private int windowBackground;
    private int iconTint;
    private int hint;
    private int divider;
    private int errorColor;
    private int formFieldBorder;
    private int listSelector;
    private int tertiaryBackground;
    private int containerColor;

    private ZDTheme(boolean darkMode) {
        this.darkMode = darkMode;
        colorPrimary = Color.parseColor(darkMode ? "#1E1E1E" : "#0A6ED1");
        colorPrimaryDark = Color.parseColor(darkMode ? "#000000" : "#0859A8");
        colorAccent = Color.parseColor(darkMode ? "#0A6ED1" : "#0A6ED1");
        colorOnPrimary = Color.parseColor(darkMode ? "#FFFFFF" : "#FFFFFF");
        textColorPrimary = Color.parseColor(darkMode ? "#FFFFFF" : "#212121");
        textColorSecondary = Color.parseColor(darkMode ? "#BDBDBD" : "#757575");
        leftBubbleColor = Color.parseColor(darkMode ? "#2C2C2C" : "#EEEEEE");
        windowBackground = Color.parseColor(darkMode ? "#121212" : "#FFFFFF");
        iconTint = Color.parseColor(darkMode ? "#BDBDBD" : "#616161");
        hint = Color.parseColor(darkMode ? "#9E9E9E" : "#9E9E9E");
        divider = Color.parseColor(darkMode ? "#33FFFFFF" : "#1F000000");
        errorColor = Color.parseColor(darkMode ? "#EF5350" : "#D32F2F");
        formFieldBorder = Color.parseColor(darkMode ? "#616161" : "#BDBDBD");
        listSelector = Color.parseColor(darkMode ? "#330A6ED1" : "#1F0A6ED1");
        tertiaryBackground = Color.parseColor(darkMode ? "#1E1E1E" : "#F5F5F5");
        containerColor = Color.parseColor(darkMode ? "#1E1E1E" : "#FFFFFF");
    }

    public boolean isDarkMode() {
        return darkMode;
    }

    public int getColorPrimary() {
        return colorPrimary;
    }

    public int getColorPrimaryDark() {
        return colorPrimaryDark;
    }

    public int getColorAccent() {
        return colorAccent;
    }

    public int getColorOnPrimary() {
        return colorOnPrimary;
    }

    public int getTextColorPrimary() {
        return textColorPrimary;
    }

    public int getTextColorSecondary() {
        return textColorSecondary;
    }

    public int getLeftBubbleColor() {
        return leftBubbleColor;
    }

    public int getWindowBackground() {
        return windowBackground;
    }

    public int getIconTint() {
        return iconTint;
    }

    public int getHint() {
        return hint;
    }

    public int getDivider() {
        return divider;
    }

    public int getErrorColor() {
        return errorColor;
    }

    public int getFormFieldBorder() {
        return formFieldBorder;
    }

    public int getListSelector() {
        return listSelector;
    }

    public int getTertiaryBackground() {
        return tertiaryBackground;
    }

    public int getContainerColor() {
        return containerColor;
    }

    /** The mode's colours, each replaced by its setter. */
    public static class Builder {
        private final ZDTheme theme;

        public Builder(boolean darkMode) {
            theme = new ZDTheme(darkMode);
        }

        public Builder setColorPrimary(int color) {
            theme.colorPrimary = color;
            return this;
        }

        public Builder setColorPrimaryDark(int color) {
            theme.colorPrimaryDark = color;
            return this;
        }

        public Builder setColorAccent(int color) {
            theme.colorAccent = color;
            return this;
        }

        public Builder setWindowBackground(int color) {
            theme.windowBackground = color;
            return this;
        }

        public Builder setLeftBubbleColor(int color) {
            theme.leftBubbleColor = color;
            return this;
        }

        public Builder setTextColorPrimary(int color) {
            theme.textColorPrimary = color;
            return this;
        }

        public Builder setTextColorSecondary(int color) {
            theme.textColorSecondary = color;
            return this;
        }

        public Builder setColorOnPrimary(int color) {
            theme.colorOnPrimary = color;
            return this;
        }

        public Builder setIconTint(int color) {
            theme.iconTint = color;
            return this;
        }

        public Builder setDividerColor(int color) {
            theme.divider = color;
            return this;
        }

        public Builder setListSelectorColor(int color) {
            theme.listSelector = color;
            return this;
        }

        public Builder setHintColor(int color) {
            theme.hint = color;
            return this;
        }

        public Builder setFormFieldBorder(int color) {
            theme.formFieldBorder = color;
            return this;
        }

        public Builder setErrorColor(int color) {
            theme.errorColor = color;
            return this;
        }

        public ZDTheme build() {
            return theme;
        }
    }
}
