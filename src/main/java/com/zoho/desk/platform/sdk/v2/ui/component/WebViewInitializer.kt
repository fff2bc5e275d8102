/*
 * Serves as the ZPInitializer for a web view: on success it has the content loader load the web
 * view's script content and then its link content, and on failure it reports the message through
 * the app data provider reached via the listener's dependencies.
 */
package com.zoho.desk.platform.sdk.v2.ui.component

import com.zoho.desk.platform.binder.core.ZPInitializer
import com.zoho.desk.platform.binder.core.ZPWebView
import com.zoho.desk.platform.sdk.ui.classic.webview.WebViewContentLoader
import com.zoho.desk.platform.sdk.util.ErrorReporter
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentListener

internal class WebViewInitializer(
    private val contentLoader: WebViewContentLoader,
    private val webView: ZPWebView,
    private val tag: ComponentListener
) : ZPInitializer {
    override fun success() {
        contentLoader.load(webView.scriptContent, webView.linkContent)
    }

    override fun failure(message: String) {
        ErrorReporter.report(tag.dependencies.appDataProvider, message)
    }
}
