package com.zoho.desk.platform.sdk.v2.ui.component

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.zoho.desk.platform.binder.core.ZPWebView
import com.zoho.desk.platform.sdk.ui.classic.webview.listener.ZDWebViewListener

/**
 * Bridges a [ZPWebView] to the [ZDWebViewListener] contract.
 */
internal class WebViewListenerAdapter(private val webView: ZPWebView) : ZDWebViewListener {

    override fun onPageFinished() = webView.onPageFinished()

    override fun onContentChanged(content: String) {
        // The interface's default handling runs first, so anything it does happens before the
        // ZPWebView sees the new content.
        super.onContentChanged(content)
        webView.onContentChanged(content)
    }

    override fun onContentLoaded() = webView.onContentLoaded()

    override fun shouldInterceptRequest(request: WebResourceRequest?): WebResourceResponse? =
        webView.shouldInterceptRequest(request)

    override fun shouldOverrideUrlLoading(request: WebResourceRequest?): Boolean =
        webView.shouldOverrideUrlLoading(request)

    /**
     * This String-URL overload sits beside the request-based one, and each routes to the matching
     * ZPWebView overload, so a call made with either form reaches the same web view.
     */
    override fun shouldOverrideUrlLoading(url: String?): Boolean =
        webView.shouldOverrideUrlLoading(url)
}
