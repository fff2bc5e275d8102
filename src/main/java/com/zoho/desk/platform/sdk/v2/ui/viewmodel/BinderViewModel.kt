/*
 * Serves as one ViewModel that implements the screen, view, list and web binder interfaces by
 * forwarding each callback to whichever delegate (screen, rendering, listView, view, webView or
 * coreBinder) has been assigned. In the other direction, the handler objects it exposes turn calls
 * from binder code into events emitted in viewModelScope on MutableSharedFlows, which the UI
 * collects through the matching read-only Events properties. Delegates have to be set before
 * callbacks arrive: while one is null, void calls do nothing and value-returning calls fall back
 * to the interface default, null or zero. The flows are created without replay, so an event
 * emitted while nothing is collecting is dropped.
 */
package com.zoho.desk.platform.sdk.v2.ui.viewmodel

import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zoho.desk.platform.binder.core.ZPBackPress
import com.zoho.desk.platform.binder.core.ZPCoreBinder
import com.zoho.desk.platform.binder.core.ZPInitializer
import com.zoho.desk.platform.binder.core.ZPListItemDataSource
import com.zoho.desk.platform.binder.core.ZPListView
import com.zoho.desk.platform.binder.core.ZPRender
import com.zoho.desk.platform.binder.core.ZPRendering
import com.zoho.desk.platform.binder.core.ZPScreen
import com.zoho.desk.platform.binder.core.ZPScreenDataSource
import com.zoho.desk.platform.binder.core.ZPScreenSegmentType
import com.zoho.desk.platform.binder.core.ZPUIInstance
import com.zoho.desk.platform.binder.core.ZPUIState
import com.zoho.desk.platform.binder.core.ZPUIStateType
import com.zoho.desk.platform.binder.core.ZPView
import com.zoho.desk.platform.binder.core.ZPWebView
import com.zoho.desk.platform.binder.core.ZPlatformDiffUtil
import com.zoho.desk.platform.binder.core.action.ZPActionHandler
import com.zoho.desk.platform.binder.core.action.ZPSystemActionNotifier
import com.zoho.desk.platform.binder.core.data.ZPDataItem
import com.zoho.desk.platform.binder.core.data.ZPlatformPermissionResult
import com.zoho.desk.platform.binder.core.handlers.ZPListViewHandler
import com.zoho.desk.platform.binder.core.handlers.ZPScreenHandler
import com.zoho.desk.platform.binder.core.handlers.ZPViewHandler
import com.zoho.desk.platform.binder.core.handlers.ZPWebViewHandler
import com.zoho.desk.platform.sdk.data.ViewDataItem
import com.zoho.desk.platform.sdk.ui.util.orZero
import com.zoho.desk.platform.sdk.util.ListChangeEvent
import com.zoho.desk.platform.sdk.util.ResultEvent
import com.zoho.desk.platform.sdk.util.StateUpdate
import com.zoho.desk.platform.sdk.util.ViewEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * Because several of these interfaces supply default members, the defaults used when a delegate is
 * missing come through super calls, one of them qualified with the interface it picks.
 */
class BinderViewModel: ViewModel(),
    ZPListView,
    ZPView,
    ZPWebView,
    ZPScreen
{

    // Receives every screen-level callback: rendering segments, results, back presses, system
    // actions, UI-state and screen data.
    var screen: ZPScreen? = null

    // Asked first by render. A null delegate, or a null result from it, hands the call to
    // ZPScreen's default.
    var rendering: ZPRendering? = null
    var listView: ZPListView? = null
    var view: ZPView? = null
    var webView: ZPWebView? = null

    // screenHandler reads this through a getter on each access, so a value assigned after the
    // handler was handed out is still seen. The same holds for arguments.
    var savedInstanceState: Bundle? = null
    var arguments: Bundle? = null

    // Every viewData call appends here, and nothing in this class removes entries, so the list
    // grows with each item processed.
    val dataItems = arrayListOf<ViewDataItem>()

    /** Data of the widget's views, and the list and web handlers its list and web items get. */
    fun viewData(item: com.zoho.desk.platform.proto.ZPlatformUIProto.ZPItem) =
        ViewDataItem(item.key, viewModelScope, MutableSharedFlow()).also { dataItems.add(it) }
    // Each call builds a new object with its own fresh flow, and neither supplier keeps what it
    // returns.
    fun dataSupplier() = com.zoho.desk.platform.sdk.data.ZPListViewData(viewModelScope, MutableSharedFlow())
    fun stateSupplier() = com.zoho.desk.platform.sdk.data.ZPWebViewData(viewModelScope, MutableSharedFlow())
    // Emits on the same refreshFlow as viewHandler.refresh and screenHandler.refresh, so
    // collectors cannot tell these requests apart. It suspends until every current collector has
    // received the value.
    suspend fun loadSegment() = refreshFlow.emit(Unit)
    val pendingDataItems = arrayListOf<ViewDataItem>()
    // Receives initialize and doPerform. While it is null, both calls are dropped.
    var coreBinder: ZPCoreBinder? = null

    // Each event stream comes as a pair: the mutable flow is what emits, and asSharedFlow gives
    // collectors a view that cannot emit.
    val binderEventFlow = MutableSharedFlow<ViewEvent>()
    val binderEvents = binderEventFlow.asSharedFlow()

    // Carries no payload: whole-screen refresh, view refresh and loadSegment all arrive here as
    // Unit.
    val refreshFlow = MutableSharedFlow<Unit>()
    val refreshEvents = refreshFlow.asSharedFlow()

    // Carries refreshes limited to one segment, kept apart from the whole-screen refreshes on
    // refreshFlow.
    val segmentFlow = MutableSharedFlow<ZPScreenSegmentType>()
    val segmentEvents = segmentFlow.asSharedFlow()

    val listChangeFlow = MutableSharedFlow<ListChangeEvent>()
    val listChangeEvents = listChangeFlow.asSharedFlow()

    val webViewActionFlow = MutableSharedFlow<StateUpdate>()
    val webViewActionEvents = webViewActionFlow.asSharedFlow()

    val toastFlow = MutableSharedFlow<String>()
    val toastEvents = toastFlow.asSharedFlow()

    val uiStateFlow = MutableSharedFlow<ZPUIState>()
    val uiStateEvents = uiStateFlow.asSharedFlow()

    // Carries both setResult and subscribeForResult requests, told apart by the ResultEvent
    // subtype.
    val resultFlow = MutableSharedFlow<ResultEvent>()
    val resultEvents = resultFlow.asSharedFlow()
    override fun initialize(initializer: ZPInitializer) {
        coreBinder?.initialize(initializer)
    }
    override fun render(type: ZPUIInstance): ZPRender {
        // The return inside let exits render itself, so the default below runs only when rendering
        // is null or gives null.
        rendering?.render(type)?.let { return it }
        return super<ZPScreen>.render(type)
    }
    override fun doRender(render: (ZPScreenSegmentType) -> Unit) {
        screen?.doRender(render)
    }
    override fun doPerform(actionHandler: ZPActionHandler) {
        coreBinder?.doPerform(actionHandler)
    }

    override fun onViewHandler(viewHandler: ZPViewHandler) {
        view?.onViewHandler(viewHandler)
    }

    override fun prepareViewData(prepareDataItem: ((String, ZPDataItem) -> Unit) -> Unit) {
        view?.prepareViewData(prepareDataItem)
    }

    override fun onResultData(requestKey: String, bundle: Bundle?) {
        screen?.onResultData(requestKey, bundle)
    }

    override fun onScreenHandler(screenHandler: ZPScreenHandler) {
        screen?.onScreenHandler(screenHandler)
    }

    override fun resumeFromBackStack() {
        screen?.resumeFromBackStack()
    }

    override fun prepareUIStateData(
        type: ZPUIStateType,
        prepareDataItem: ((String, ZPDataItem) -> Unit) -> Unit
    ) {
        screen?.prepareUIStateData(type, prepareDataItem)
    }

    override fun prepareScreenData(screenDataSource: ZPScreenDataSource) {
        screen?.prepareScreenData(screenDataSource)
    }

    override fun onSystemAction(actionNotifier: ZPSystemActionNotifier) {
        screen?.onSystemAction(actionNotifier)
    }

    override fun onBackPressed(backPress: ZPBackPress) {
        screen?.onBackPressed(backPress)
    }

    override fun onListViewHandler(listViewHandler: ZPListViewHandler) {
        listView?.onListViewHandler(listViewHandler)
    }

    override fun prepareListViewData(listDataSource: ZPListItemDataSource) {
        listView?.prepareListViewData(listDataSource)
    }

    override fun loadMore(position: Int, onComplete: (Boolean) -> Unit) {
        listView?.loadMore(position, onComplete)
    }

    override fun getLoadMoreIntervalCount(): Int {
        // Elvis applies only when listView is null. Then the interface's own default interval is
        // returned, not zero.
        return listView?.loadMoreIntervalCount?: super.getLoadMoreIntervalCount()
    }

    override fun getDiffUtil(): ZPlatformDiffUtil? {
        // With no listView, no diff util is supplied.
        return listView?.diffUtil
    }

    override fun getItemCount(): Int {
        // The count goes through orZero before conversion, so a missing listView does not produce
        // a null count.
        return (listView?.itemCount).orZero().toInt()
    }

    override fun onWebViewHandler(webViewHandler: ZPWebViewHandler) {
        webView?.onWebViewHandler(webViewHandler)
    }

    override fun onPageFinished() {
        webView?.onPageFinished()
    }

    override fun shouldOverrideUrlLoading(request: WebResourceRequest?): Boolean {
        // The elvis covers only a null webView, since a present delegate's Boolean answer is
        // returned as is.
        return webView?.shouldOverrideUrlLoading(request) ?: super.shouldOverrideUrlLoading(request)
    }

    override fun getLinkContent(): String? {
        // Link and script content are both null while no webView is assigned.
        return webView?.linkContent
    }

    override fun getScriptContent(): String? {
        return webView?.scriptContent
    }

    override fun shouldOverrideUrlLoading(url: String?): Boolean {
        return webView?.shouldOverrideUrlLoading(url) ?: super.shouldOverrideUrlLoading(url)
    }

    override fun onContentLoaded() {
        webView?.onContentLoaded()
    }

    override fun shouldInterceptRequest(request: WebResourceRequest?): WebResourceResponse? {
        // Here the elvis also covers a present delegate that returns null: that request then goes
        // to the interface default as well.
        return webView?.shouldInterceptRequest(request) ?: super.shouldInterceptRequest(request)
    }

    override fun onContentChanged(content: String) {
        webView?.onContentChanged(content)
    }

    // Handler whose refresh feeds refreshFlow, like the screen handler's refresh.
    val viewHandler = object: ZPViewHandler {
        override fun refresh() {
            // emit suspends, but refresh does not, so each handler method launches a coroutine in
            // viewModelScope to emit. Once the ViewModel is cleared that scope is cancelled, and
            // later calls emit nothing.
            viewModelScope.launch {
                refreshFlow.emit(Unit)
            }
        }

    }

    // Forwards list changes unchanged as ListChangeEvent values: insert(3, 2) becomes
    // InsertEvent(3, 2), meaning two items starting at position 3.
    val listViewHandler = object: ZPListViewHandler {
        override fun insert(position: Int, count: Int) {
            viewModelScope.launch {
                listChangeFlow.emit(ListChangeEvent.InsertEvent(position, count))
            }
        }

        override fun delete(position: Int, count: Int) {
            viewModelScope.launch {
                listChangeFlow.emit(ListChangeEvent.DeleteEvent(position, count))
            }
        }

        // Unlike the other list events, the second value is a target position, not a count:
        // move(0, 4) becomes ItemMoved(0, 4).
        override fun move(position: Int, newPosition: Int) {
            viewModelScope.launch {
                listChangeFlow.emit(ListChangeEvent.ItemMoved(position, newPosition))
            }
        }

        override fun refresh() {
            viewModelScope.launch {
                listChangeFlow.emit(ListChangeEvent.ListRefreshEvent)
            }
        }

        override fun update(position: Int, count: Int) {
            viewModelScope.launch {
                listChangeFlow.emit(ListChangeEvent.ItemsChanged(position, count))
            }
        }

    }

    // Turns web view requests into StateUpdate events. Results come back only through the
    // ValueCallback carried inside the event, after a collector acts on it. If nothing is
    // collecting, the event is dropped, and nothing on this path calls the callback.
    val webViewHandler = object: ZPWebViewHandler {
        override fun getContent(resultCallback: ValueCallback<String>) {
            viewModelScope.launch {
                webViewActionFlow.emit(StateUpdate.GetContentEvent(resultCallback))
            }
        }

        override fun refresh() {
            viewModelScope.launch {
                webViewActionFlow.emit(StateUpdate.RefreshEvent)
            }
        }

        override fun setZoomEnable(enable: Boolean) {
            viewModelScope.launch {
                webViewActionFlow.emit(StateUpdate.SetZoomEnableEvent(enable))
            }
        }

        override fun setHint(hint: String) {
            viewModelScope.launch {
                webViewActionFlow.emit(StateUpdate.SetHintEvent(hint))
            }
        }

        override fun setBaseUrl(url: String) {
            viewModelScope.launch {
                webViewActionFlow.emit(StateUpdate.SetBaseUrlEvent(url))
            }
        }

        override fun setContent(content: String, html: Boolean) {
            viewModelScope.launch {
                webViewActionFlow.emit(StateUpdate.SetContentEvent(content, html))
            }
        }

        // The callback may be null here, unlike in getContent and getPlainText, for scripts whose
        // result is not needed.
        override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
            viewModelScope.launch {
                webViewActionFlow.emit(StateUpdate.EvaluateJavascriptEvent(script, resultCallback))
            }
        }

        override fun addJavascriptInterface(javascriptInterface: Any, name: String) {
            viewModelScope.launch {
                webViewActionFlow.emit(
                    StateUpdate.AddJavascriptInterfaceEvent(
                        javascriptInterface,
                        name
                    )
                )
            }
        }

        override fun getPlainText(resultCallback: ValueCallback<String>) {
            viewModelScope.launch {
                webViewActionFlow.emit(StateUpdate.GetPlainTextEvent(resultCallback))
            }
        }

    }

    // Handler for screen-level requests, backed by the ViewModel's state and flows.
    val screenHandler = object: ZPScreenHandler {
        override val savedInstanceState: Bundle?
            get() = this@BinderViewModel.savedInstanceState

        override fun refresh() {
            viewModelScope.launch {
                refreshFlow.emit(Unit)
            }
        }

        // Segment refresh goes to segmentFlow, not refreshFlow, so collectors can redraw one
        // segment without a full refresh.
        override fun refresh(segment: ZPScreenSegmentType) {
            viewModelScope.launch {
                segmentFlow.emit(segment)
            }
        }

        override fun setUIState(uiState: ZPUIState) {
            viewModelScope.launch {
                uiStateFlow.emit(uiState)
            }
        }

        override fun showToast(message: String) {
            viewModelScope.launch {
                toastFlow.emit(message)
            }
        }

        override val arguments: Bundle?
            get() = this@BinderViewModel.arguments

        // Hands out the ViewModel's own scope, so work launched through this handler is cancelled
        // when the ViewModel is cleared.
        override val viewModelScope: CoroutineScope
            get() = this@BinderViewModel.viewModelScope

        override fun passOn() {

        }

        // requestKey travels with the event, so a collector can match this result to a
        // subscribeForResult call that used the same key.
        override fun setResult(requestKey: String, data: Bundle?) {
            viewModelScope.launch {
                resultFlow.emit(ResultEvent.SetResultEvent(requestKey, data))
            }
        }

        override fun subscribeForResult(requestKey: String) {
            viewModelScope.launch {
                resultFlow.emit(ResultEvent.SubscribeResultEvent(requestKey))
            }
        }

        override fun requestPermissions(
            permissions: Array<String>,
            permissionsResult: (List<ZPlatformPermissionResult>) -> Unit
        ) {

        }

        override fun checkPermissions(
            permissions: Array<String>,
            permissionsResult: (List<ZPlatformPermissionResult>) -> Unit
        ) {

        }

    }

}
