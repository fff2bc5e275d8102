/*
 * Every default does nothing, intercepts nothing and overrides no loading.
 */
package com.zoho.desk.platform.sdk.ui.classic.webview.listener

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

/** Stand-in: what a web item reports of its page. */
interface ZDWebViewListener {
    fun onPageFinished() {}
    fun onContentChanged(content: String) {}
    fun onContentLoaded() {}
    fun shouldInterceptRequest(request: WebResourceRequest?): WebResourceResponse? = null
    fun shouldOverrideUrlLoading(request: WebResourceRequest?): Boolean = false
    fun shouldOverrideUrlLoading(url: String?): Boolean = false
}
