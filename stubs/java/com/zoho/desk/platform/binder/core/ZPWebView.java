package com.zoho.desk.platform.binder.core;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import com.zoho.desk.platform.binder.core.handlers.ZPWebViewHandler;

/* Stand-in for the binder contract the renderer calls (no file of the first commit holds it). */
public interface ZPWebView extends ZPCoreBinder, ZPRendering {
    default void onWebViewHandler(ZPWebViewHandler webViewHandler) {
    }

    default void onPageFinished() {
    }

    default void onContentLoaded() {
    }

    default void onContentChanged(String content) {
    }

    default boolean shouldOverrideUrlLoading(WebResourceRequest request) {
        return false;
    }

    default boolean shouldOverrideUrlLoading(String url) {
        return false;
    }

    default WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        return null;
    }

    default String getLinkContent() {
        return null;
    }

    default String getScriptContent() {
        return null;
    }
}
