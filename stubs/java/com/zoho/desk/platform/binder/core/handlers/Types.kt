package com.zoho.desk.platform.binder.core.handlers

import android.webkit.ValueCallback

/* Stand-in for the binder contract the renderer calls (no file of the first commit holds it). */

/** What every handler the renderer gives a binder can do: draw its part again. */
interface ZPBaseHandler {
    fun refresh()
}

interface ZPViewHandler : ZPBaseHandler

interface ZPWebViewHandler : ZPBaseHandler {
    fun setHint(hint: String)
    fun setContent(content: String, isPlainText: Boolean)
    fun getContent(resultCallback: ValueCallback<String>)
    fun getPlainText(resultCallback: ValueCallback<String>)
    fun setBaseUrl(url: String)
    fun evaluateJavascript(script: String, callback: ValueCallback<String>?)
    fun addJavascriptInterface(javascriptInterface: Any, name: String)
    fun setZoomEnable(zoomEnable: Boolean)
}
