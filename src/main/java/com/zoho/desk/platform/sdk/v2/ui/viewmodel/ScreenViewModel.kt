/*
 * Acts as the binder-facing screen and list for one screen, forwarding each ZPScreen and
 * ZPListView call to whichever coreBinder, screen, listView or rendering object is currently set.
 * Callbacks coming back from the binder through screenHandler, listViewHandler and initializer are
 * turned into emissions on private MutableSharedFlows, each launched in viewModelScope, and the UI
 * reads them through the matching read-only SharedFlow properties. These flows are created without
 * replay or buffer, so an emission made while nothing collects is lost, and one made while
 * collectors exist suspends only its own launched coroutine until they take it. onCleared drops
 * every delegate, after which forwarded calls do nothing and defaults are returned.
 */
package com.zoho.desk.platform.sdk.v2.ui.viewmodel

import android.os.Bundle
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
import com.zoho.desk.platform.binder.core.action.ZPActionHandler
import com.zoho.desk.platform.binder.core.action.ZPSystemActionNotifier
import com.zoho.desk.platform.binder.core.data.ZPDataItem
import com.zoho.desk.platform.binder.core.data.ZPlatformNavigationData
import com.zoho.desk.platform.binder.core.data.ZPlatformPermissionResult
import com.zoho.desk.platform.binder.core.handlers.ZPListViewHandler
import com.zoho.desk.platform.binder.core.handlers.ZPScreenHandler
import com.zoho.desk.platform.proto.ZPlatformUIProto
import com.zoho.desk.platform.sdk.data.ViewDataItem
import com.zoho.desk.platform.sdk.ui.util.orZero
import com.zoho.desk.platform.sdk.util.ListChangeEvent
import com.zoho.desk.platform.sdk.util.PermissionEvent
import com.zoho.desk.platform.sdk.util.ResultEvent
import com.zoho.desk.platform.sdk.util.ViewEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class ScreenViewModel : ViewModel(), ZPScreen, ZPListView {

    /**
     * Receives doPerform and initialize; while null, both calls are silently skipped.
     */
    var coreBinder: ZPCoreBinder? = null

    /**
     * Answers render; when null, render falls back to ZPRender.Default.
     */
    var rendering: ZPRendering? = null

    /**
     * Target of most ZPScreen calls, including rendering segments, back press, results and handler
     * hand-off.
     */
    var screen: ZPScreen? = null

    /**
     * Target of the list calls; getItemCount reports zero for a null value, and the load-more
     * interval is read from it only once.
     */
    var listView: ZPListView? = null

    /**
     * This holds the Lazy wrapper, so LazyHelper(this) is built only when value is first read, and
     * is reused afterwards.
     */
    val lazyHelper = lazy { LazyHelper(this) }

    /**
     * Filled through addRequestKey, which skips keys already present.
     */
    val requestKeys = arrayListOf<String>()

    /**
     * Each viewData call appends the item it creates here.
     */
    val pendingItems = arrayListOf<ViewDataItem>()

    var job: Job? = null

    /**
     * Read by screenHandler.savedInstanceState at call time, so the binder sees whatever was
     * assigned last.
     */
    var savedState: Bundle? = null

    var pendingBundle: Bundle? = null

    var arguments: Bundle? = null
    /**
     * Alias for arguments: both names read and write the same field, which screenHandler.arguments
     * also returns.
     */
    var binderArguments: Bundle?
        get() = arguments
        set(value) { arguments = value }

    /** Handed to the binder's initialize: its answer becomes a ViewEvent of event. */
    val initializer = object : ZPInitializer {
        // Launched so the binder can report from a plain callback; Ready reaches only collectors
        // of event that are active at that moment.
        override fun success() { viewModelScope.launch { eventChannel.emit(ViewEvent.Ready) } }
        override fun failure(message: String) { viewModelScope.launch { eventChannel.emit(ViewEvent.Error(message)) } }
    }

    /** Data of the screen's views. */
    fun viewData(item: ZPlatformUIProto.ZPItem) =
        ViewDataItem(item.key, viewModelScope, MutableSharedFlow()).also { pendingItems.add(it) }

    /** An action no listener consumed, after the binder's doPerform: announced on _actionEvent. */
    fun performAction(actionData: com.zoho.desk.platform.sdk.data.ActionData) {
        // The navigation half of the pair is always null here, unlike actions whose data carries
        // navigation.
        viewModelScope.launch { actionEvent.emit(actionData.zpAction to null) }
    }

    private val eventChannel = MutableSharedFlow<ViewEvent>()
    val event: SharedFlow<ViewEvent> = eventChannel.asSharedFlow()

    private val refreshEvent = MutableSharedFlow<Unit>()
    val _refreshEvent: SharedFlow<Unit> = refreshEvent.asSharedFlow()

    private val segmentRefreshEvent = MutableSharedFlow<ZPScreenSegmentType>()
    val _segmentRefreshEvent: SharedFlow<ZPScreenSegmentType> = segmentRefreshEvent.asSharedFlow()

    private val toastEvent = MutableSharedFlow<String>()
    val _toastEvent: SharedFlow<String> = toastEvent.asSharedFlow()

    private val actionEvent =
        MutableSharedFlow<Pair<ZPlatformUIProto.ZPAction, ZPlatformNavigationData?>>()
    val _actionEvent: SharedFlow<Pair<ZPlatformUIProto.ZPAction, ZPlatformNavigationData?>> = actionEvent.asSharedFlow()

    private val passOnEvent = MutableSharedFlow<Unit>()
    val _passOnEvent: SharedFlow<Unit> = passOnEvent.asSharedFlow()

    private val changeUIStateEvent = MutableSharedFlow<ZPUIState>()
    val _changeUIStateEvent: SharedFlow<ZPUIState> = changeUIStateEvent.asSharedFlow()

    private val permissionHandlerEvent = MutableSharedFlow<PermissionEvent>()
    val _permissionHandlerEvent: SharedFlow<PermissionEvent> = permissionHandlerEvent.asSharedFlow()

    private val resultQueue = MutableSharedFlow<ResultEvent>()
    val _resultQueue: SharedFlow<ResultEvent> = resultQueue.asSharedFlow()

    /**
     * Linear contains check keeps the list free of duplicates, e.g. adding "a" twice leaves one
     * entry.
     */
    fun addRequestKey(requestKey: String) {
        if (!requestKeys.contains(requestKey)) requestKeys.add(requestKey)
    }

    override fun doPerform(actionHandler: ZPActionHandler) {
        coreBinder?.doPerform(actionHandler)
    }

    override fun doRender(render: (ZPScreenSegmentType) -> Unit) {
        screen?.doRender(render)
    }

    override fun getItemCount(): Int {
        // A null listView makes the call yield null, which orZero replaces before it is converted
        // to Int.
        return (listView?.getItemCount()).orZero().toInt()
    }

    private val choiceChannel = MutableSharedFlow<ListChangeEvent>()
    /**
     * Carries every list change from listViewHandler, so a collector sees inserts, deletes, moves
     * and refreshes on one stream.
     */
    val _choiceChannel: SharedFlow<ListChangeEvent> = choiceChannel.asSharedFlow()

    // Resolved once, on first access.
    private val intervalCount by lazy {
        listView?.getLoadMoreIntervalCount() ?: super<ZPListView>.getLoadMoreIntervalCount()
    }

    /**
     * Because the value is cached, if listView is still null at first call the interface default
     * is kept even after listView is set later.
     */
    override fun getLoadMoreIntervalCount(): Int {
        return intervalCount
    }

    override fun initialize(initializer: ZPInitializer) {
        coreBinder?.initialize(initializer)
    }

    override fun loadMore(position: Int, onComplete: (isComplete: Boolean) -> Unit) {
        listView?.loadMore(position, onComplete)
    }

    override fun onBackPressed(backPress: ZPBackPress) {
        screen?.onBackPressed(backPress)
    }

    /**
     * Released before the superclass clean-up so the ViewModel stops holding the binder objects;
     * render then returns ZPRender.Default.
     */
    override fun onCleared() {
        screen = null
        coreBinder = null
        listView = null
        rendering = null
        super.onCleared()
    }

    override fun onListViewHandler(listViewHandler: ZPListViewHandler) {
        listView?.onListViewHandler(listViewHandler)
    }

    override fun onResultData(requestKey: String, bundle: Bundle?) {
        screen?.onResultData(requestKey, bundle)
    }

    override fun onScreenHandler(screenHandler: ZPScreenHandler) {
        screen?.onScreenHandler(screenHandler)
    }

    override fun onSystemAction(actionNotifier: ZPSystemActionNotifier) {
        screen?.onSystemAction(actionNotifier)
    }

    override fun prepareListViewData(listDataSource: ZPListItemDataSource) {
        listView?.prepareListViewData(listDataSource)
    }

    override fun prepareScreenData(screenDataSource: ZPScreenDataSource) {
        screen?.prepareScreenData(screenDataSource)
    }

    override fun prepareUIStateData(
        type: ZPUIStateType,
        prepareDataItem: ((String, ZPDataItem) -> Unit) -> Unit,
    ) {
        screen?.prepareUIStateData(type, prepareDataItem)
    }

    override fun render(type: ZPUIInstance): ZPRender {
        return rendering?.render(type) ?: ZPRender.Default
    }

    override fun resumeFromBackStack() {
        screen?.resumeFromBackStack()
    }

    /**
     * Given to the screen through onScreenHandler; every method only emits an event, and the
     * caller returns without waiting for the UI.
     */
    val screenHandler = object : ZPScreenHandler {

        override fun checkPermissions(
            permissions: Array<String>,
            permissionsResult: (List<ZPlatformPermissionResult>) -> Unit,
        ) {
            // The permission event carries a lambda that calls permissionsResult with whatever
            // list the collector passes back.
            viewModelScope.launch {
                permissionHandlerEvent.emit(
                    PermissionEvent.CheckPermissionsEvent(permissions) {
                        permissionsResult(it)
                    },
                )
            }
        }

        // Exposes the ViewModel's own scope, so work the binder launches here is cancelled when
        // the ViewModel is cleared.
        override val viewModelScope: CoroutineScope
            get() = this@ScreenViewModel.viewModelScope

        override fun passOn() {
            viewModelScope.launch {
                passOnEvent.emit(Unit)
            }
        }

        // The whole-screen refresh goes to refreshEvent, while the segment overload below uses a
        // separate flow.
        override fun refresh() {
            viewModelScope.launch {
                refreshEvent.emit(Unit)
            }
        }

        override fun refresh(segment: ZPScreenSegmentType) {
            viewModelScope.launch {
                segmentRefreshEvent.emit(segment)
            }
        }

        override fun requestPermissions(
            permissions: Array<String>,
            permissionsResult: (List<ZPlatformPermissionResult>) -> Unit,
        ) {
            viewModelScope.launch {
                permissionHandlerEvent.emit(
                    PermissionEvent.RequestPermissionsEvent(permissions) {
                        permissionsResult(it)
                    },
                )
            }
        }

        override val arguments: Bundle?
            get() = this@ScreenViewModel.arguments

        // Shares resultQueue with subscribeForResult, so one collector handles both setting and
        // subscribing to results.
        override fun setResult(requestKey: String, data: Bundle?) {
            viewModelScope.launch {
                resultQueue.emit(ResultEvent.SetResultEvent(requestKey, data))
            }
        }

        override val savedInstanceState: Bundle?
            get() = savedState

        override fun setUIState(uiState: ZPUIState) {
            viewModelScope.launch {
                changeUIStateEvent.emit(uiState)
            }
        }

        override fun showToast(message: String) {
            viewModelScope.launch {
                toastEvent.emit(message)
            }
        }

        override fun subscribeForResult(requestKey: String) {
            viewModelScope.launch {
                resultQueue.emit(ResultEvent.SubscribeResultEvent(requestKey))
            }
        }
    }

    /**
     * Given to the list through onListViewHandler; arguments pass through unchanged, e.g.
     * delete(3, 2) emits DeleteEvent(3, 2).
     */
    val listViewHandler = object : ZPListViewHandler {

        override fun delete(position: Int, count: Int) {
            viewModelScope.launch {
                choiceChannel.emit(ListChangeEvent.DeleteEvent(position, count))
            }
        }

        override fun insert(position: Int, count: Int) {
            viewModelScope.launch {
                choiceChannel.emit(ListChangeEvent.InsertEvent(position, count))
            }
        }

        // Emits ItemMoved with source and target positions, not a count.
        override fun move(fromPosition: Int, toPosition: Int) {
            viewModelScope.launch {
                choiceChannel.emit(ListChangeEvent.ItemMoved(fromPosition, toPosition))
            }
        }

        override fun refresh() {
            viewModelScope.launch {
                choiceChannel.emit(ListChangeEvent.ListRefreshEvent)
            }
        }

        // An update becomes ItemsChanged over the same position and count.
        override fun update(position: Int, count: Int) {
            viewModelScope.launch {
                choiceChannel.emit(ListChangeEvent.ItemsChanged(position, count))
            }
        }

    }

    /**
     * Distinct from pendingItems: viewData appends only to pendingItems, and no member of this
     * class writes to this list.
     */
    val displayedItems = arrayListOf<ViewDataItem>()
}
