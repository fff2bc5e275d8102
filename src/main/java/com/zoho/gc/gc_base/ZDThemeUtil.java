/*
 * Resolves a named theme color to an ARGB int by asking the current theme for the matching value,
 * and can return the same color with its alpha scaled by a factor. getColorWithAlpha builds on
 * getColor, so both read whatever theme ZInternalUtil reports at call time rather than caching it.
 */
package com.zoho.gc.gc_base;

import android.graphics.Color;

import kotlin.jvm.JvmStatic;
import kotlin.math.MathKt;

public final class ZDThemeUtil {

    /**
     * Shared instance; the two color methods are static and need no instance.
     */
    public static final ZDThemeUtil INSTANCE = new ZDThemeUtil();

    /**
     * Each constant maps to exactly one theme getter in getColor.
     */
    public enum ZDColorEnum
    {
        COLOR_ACCENT,
        TEXT_COLOR_PRIMARY,
        COLOR_ON_PRIMARY,
        LEFT_BUBBLE_COLOR,
        COLOR_PRIMARY,
        COLOR_PRIMARY_DARK,
        WINDOW_BACKGROUND,
        TEXT_COLOR_SECONDARY,
        ICON_TINT,
        DIVIDER,
        LIST_SELECTOR,
        HINT,
        ERROR_COLOR,
        FORM_FIELD_BORDER,
        CONTAINER_COLOR,
        TERTIARY_BACKGROUND;
    }
    /**
     * The theme is fetched before the null check, so a null type still triggers the theme lookup
     * and then returns 0, fully transparent. For example, COLOR_PRIMARY returns
     * theme.getColorPrimary() unchanged.
     */
    @JvmStatic
    public static final int getColor(ZDColorEnum type) {
        ZDTheme theme = ZInternalUtil.getCurrentThemeBuilder();
        int result;
        if (type == null) {
            return Color.parseColor("#00000000");
        }
        switch (type) {
            case COLOR_ACCENT:
                result = theme.getColorAccent();
                break;
            case TEXT_COLOR_PRIMARY:
                result = theme.getTextColorPrimary();
                break;
            case COLOR_ON_PRIMARY:
                result = theme.getColorOnPrimary();
                break;
            case LEFT_BUBBLE_COLOR:
                result = theme.getLeftBubbleColor();
                break;
            case COLOR_PRIMARY:
                result = theme.getColorPrimary();
                break;
            case COLOR_PRIMARY_DARK:
                result = theme.getColorPrimaryDark();
                break;
            case WINDOW_BACKGROUND:
                result = theme.getWindowBackground();
                break;
            case TEXT_COLOR_SECONDARY:
                result = theme.getTextColorSecondary();
                break;
            case ICON_TINT:
                result = theme.getIconTint();
                break;
            case DIVIDER:
                result = theme.getDivider();
                break;
            case LIST_SELECTOR:
                result = theme.getListSelector();
                break;
            case HINT:
                result = theme.getHint();
                break;
            case ERROR_COLOR:
                result = theme.getErrorColor();
                break;
            case FORM_FIELD_BORDER:
                result = theme.getFormFieldBorder();
                break;
            case CONTAINER_COLOR:
                result = theme.getContainerColor();
                break;
            case TERTIARY_BACKGROUND:
                result = theme.getTertiaryBackground();
                break;
            // Only reached by a constant that has no case above, which falls back to transparent.
            default:
                result = Color.parseColor("#00000000");
        }
        return result;
    }

    /**
     * Keeps the red, green and blue channels and multiplies the existing alpha by the factor,
     * rounding to the nearest int. For example, an opaque color (alpha 255) with factor 0.5 gives
     * 127.5, which rounds to 128. A null type yields transparent whatever the factor, since its
     * alpha is 0.
     */
    @JvmStatic
    public static final int getColorWithAlpha(ZDColorEnum type, float alpha) {
        int colorInt = getColor(type);
        return Color.argb(
                MathKt.roundToInt(Color.alpha(colorInt) * alpha),
                Color.red(colorInt),
                Color.green(colorInt),
                Color.blue(colorInt)
        );
    }
}
