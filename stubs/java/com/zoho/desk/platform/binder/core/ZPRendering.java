package com.zoho.desk.platform.binder.core;

/* Stand-in for the binder contract the renderer calls (no file of the first commit holds it). */
/** Picks the pattern a screen segment, list row or ui state is drawn with. */
public interface ZPRendering {
    default ZPRender render(ZPUIInstance type) {
        return ZPRender.Default.INSTANCE;
    }
}
