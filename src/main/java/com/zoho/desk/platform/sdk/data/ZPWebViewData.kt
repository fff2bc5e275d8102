/*
 * Turns web view handler calls into StateUpdate events on a shared flow, so that whatever collects
 * the flow can apply them to a web view. Each call launches a coroutine in the given scope and
 * emits one event. Callbacks travel inside the events, so results arrive only once a collector
 * handles them.
 */
package com.zoho.desk.platform.sdk.data

import android.webkit.ValueCallback
import com.zoho.desk.platform.binder.core.handlers.ZPWebViewHandler
import com.zoho.desk.platform.sdk.util.StateUpdate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * As a data class, its equality and copy cover only the scope and flow, not the handler.
 */
data class ZPWebViewData(
    val viewModelScope: CoroutineScope,
    val mNotifierType: MutableSharedFlow<StateUpdate>
) {
    /**
     * Read-only view of the same flow for collectors; whether events emitted before anyone
     * collects are kept depends on how the passed-in flow was built.
     */
    val sharedNotifier: SharedFlow<StateUpdate> = mNotifierType.asSharedFlow()

    // Each handler call is forwarded as an event on the notifier flow.
    val webViewHandler = object : ZPWebViewHandler {

        override fun setHint(hint: String) {
            // Returns before emitting; this code does not order events from successive calls, the
            // scope's dispatcher does.
            viewModelScope.launch {
                mNotifierType.emit(StateUpdate.SetHintEvent(hint))
            }
        }

        override fun refresh() {
            viewModelScope.launch {
                mNotifierType.emit(StateUpdate.RefreshEvent)
            }
        }

        override fun setContent(content: String, isPlainText: Boolean) {
            viewModelScope.launch {
                mNotifierType.emit(StateUpdate.SetContentEvent(content, isPlainText))
            }
        }

        override fun getContent(resultCallback: ValueCallback<String>) {
            viewModelScope.launch {
                mNotifierType.emit(StateUpdate.GetContentEvent(resultCallback))
            }
        }

        override fun getPlainText(resultCallback: ValueCallback<String>) {
            viewModelScope.launch {
                mNotifierType.emit(StateUpdate.GetPlainTextEvent(resultCallback))
            }
        }

        override fun setBaseUrl(url: String) {
            viewModelScope.launch {
                mNotifierType.emit(StateUpdate.SetBaseUrlEvent(url))
            }
        }

        // A null callback is passed on unchanged inside the event.
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            viewModelScope.launch {
                mNotifierType.emit(StateUpdate.EvaluateJavascriptEvent(script, callback))
            }
        }

        override fun addJavascriptInterface(javascriptInterface: Any, name: String) {
            viewModelScope.launch {
                mNotifierType.emit(StateUpdate.AddJavascriptInterfaceEvent(javascriptInterface, name))
            }
        }

        override fun setZoomEnable(zoomEnable: Boolean) {
            viewModelScope.launch {
                mNotifierType.emit(StateUpdate.SetZoomEnableEvent(zoomEnable))
            }
        }
    }
}
