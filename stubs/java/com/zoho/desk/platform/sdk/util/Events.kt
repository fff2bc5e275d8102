/*
 * Declares the event types as plain sealed holders: each subclass only keeps the values passed to
 * its constructor, and nothing in this file sends, queues or handles them.
 */
package com.zoho.desk.platform.sdk.util

import android.os.Bundle
import android.webkit.ValueCallback
import com.zoho.desk.platform.binder.core.ZPListView
import com.zoho.desk.platform.binder.core.ZPPagingView
import com.zoho.desk.platform.binder.core.ZPWebView
import com.zoho.desk.platform.binder.core.data.ZPDataItem
import com.zoho.desk.platform.binder.core.data.ZPlatformPermissionResult
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentListener

/* Stand-in for the renderer's event types that no file of the first commit holds. */

/** The screen definitions a data provider hands over (ZPlatformProtoUtil reads them). */
sealed class ZPUIData {
    class InputStream(val data: java.io.InputStream) : ZPUIData()
    class ByteArray(val data: kotlin.ByteArray) : ZPUIData()
}

/** A binder's initialize result. */
sealed class ViewEvent {
    object Ready : ViewEvent()
    class Error(val error: String) : ViewEvent()
}

/** Changes a list binder announces through its ZPListViewHandler. */
sealed class ListChangeEvent {
    class InsertEvent(val position: Int, val count: Int) : ListChangeEvent()
    class DeleteEvent(val position: Int, val count: Int) : ListChangeEvent()
    class ItemsChanged(val position: Int, val count: Int) : ListChangeEvent()
    class ItemMoved(val fromPosition: Int, val toPosition: Int) : ListChangeEvent()
    object ListRefreshEvent : ListChangeEvent()
}

/** A change of one view's data item (ViewDataItem emits them, ViewAttachListener applies them). */
sealed class UiEvent {
    class ClickEvent(val value: ComponentListener) : UiEvent()
    class ToggleEvent(val value: Boolean) : UiEvent()
    class ConditionalValueEvent(val value: String?) : UiEvent()
    class DataColorEvent(val value: Int?) : UiEvent()
    class DataEvent(val value: ZPDataItem.ZPDataValue?) : UiEvent()
    class CountEvent(val value: Int?) : UiEvent()
    class ImageEvent(val value: ZPDataItem.ZPImageValue?) : UiEvent()
    class ListDataEvent(val value: ZPListView?) : UiEvent()
    class PageDataEvent(val value: ZPPagingView?) : UiEvent()
    class WebEvent(val value: ZPWebView?) : UiEvent()
}

/** Requests of a binder's ZPWebViewHandler. */
sealed class StateUpdate {
    class SetHintEvent(val hint: String) : StateUpdate()
    object RefreshEvent : StateUpdate()
    class SetContentEvent(val content: String, val isPlainText: Boolean) : StateUpdate()
    class GetContentEvent(val callback: ValueCallback<String>) : StateUpdate()
    class GetPlainTextEvent(val callback: ValueCallback<String>) : StateUpdate()
    class SetBaseUrlEvent(val url: String) : StateUpdate()
    class EvaluateJavascriptEvent(val script: String, val callback: ValueCallback<String>?) : StateUpdate()
    class AddJavascriptInterfaceEvent(val javascriptInterface: Any, val name: String) : StateUpdate()
    class SetZoomEnableEvent(val zoomEnable: Boolean) : StateUpdate()
}

sealed class ResultEvent {
    class SetResultEvent(val requestKey: String, val data: Bundle?) : ResultEvent()
    class SubscribeResultEvent(val requestKey: String) : ResultEvent()
}

sealed class PermissionEvent {
    class CheckPermissionsEvent(
        val permissions: Array<String>,
        val callback: (List<ZPlatformPermissionResult>) -> Unit
    ) : PermissionEvent()

    class RequestPermissionsEvent(
        val permissions: Array<String>,
        val callback: (List<ZPlatformPermissionResult>) -> Unit
    ) : PermissionEvent()
}
