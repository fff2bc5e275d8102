/*
 * Mutable holder of display settings for a view, with public fields that callers read and write
 * directly and no behavior of its own.
 */
package com.zoho.desk.platform.sdk.ui.classic.webview.util;

import kotlin.Pair;

public final class WebViewParams {
    public String title = null;
    public Integer marginStart = null;
    public Integer marginEnd = null;
    public Integer marginTop = null;
    public Pair<? extends CharSequence, Boolean> badge = null;
    public String hint;
    public boolean isVisible;
    public boolean isEnabled;
    public boolean isClickable;
    public Float weight = null;
    public Pair<Boolean, Boolean> flags;

    /**
     * Leaves every object field null and every boolean false.
     */
    public WebViewParams() {
        this(null, null, null, null, null, false, null, false, false, null, null);
    }

    /**
     * Parameter order differs from field order, with isVisible before hint and isClickable before
     * isEnabled, so positional callers must follow this list; badge takes a String pair although
     * the field accepts any CharSequence pair.
     */
    public WebViewParams(String title, Integer marginStart, Integer marginEnd, Integer marginTop, Pair<String, Boolean> badge, boolean isVisible, String hint, boolean isClickable, boolean isEnabled, Float weight, Pair<Boolean, Boolean> flags) {
        this.title = title;
        this.marginStart = marginStart;
        this.marginEnd = marginEnd;
        this.marginTop = marginTop;
        this.badge = badge;
        this.isVisible = isVisible;
        this.hint = hint;
        this.isEnabled = isEnabled;
        this.isClickable = isClickable;
        this.weight = weight;
        this.flags = flags;
    }
}
