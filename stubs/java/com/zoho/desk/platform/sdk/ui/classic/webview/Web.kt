package com.zoho.desk.platform.sdk.ui.classic.webview

import android.webkit.WebView

/** Stand-in: loads a web item's content, a link when there is one, the script (HTML) otherwise. */
class WebViewContentLoader(private val webView: WebView) {
    fun load(scriptContent: String?, linkContent: String?) {
        if (!linkContent.isNullOrEmpty()) webView.loadUrl(linkContent)
        else webView.loadDataWithBaseURL(null, scriptContent.orEmpty(), "text/html", "UTF-8", null)
    }
}
