package com.zoho.desk.platform.sdk.ui.classic.customviews;

/** Stand-in: what the renderer sets on its classic views (a View implements it as is). */
public interface ClassicCustomView {
    void setTag(Object tag);

    int getVisibility();

    void setVisibility(int visibility);
}
