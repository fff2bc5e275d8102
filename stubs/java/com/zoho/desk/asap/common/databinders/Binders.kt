package com.zoho.desk.asap.common.databinders

import android.content.Context
import android.os.Bundle
import android.text.Html
import com.google.gson.Gson
import com.zoho.desk.asap.api.ZDPortalException
import com.zoho.desk.asap.common.R
import com.zoho.desk.asap.common.utils.DeskCommonUtil
import com.zoho.desk.platform.binder.core.ZPInitializer
import com.zoho.desk.platform.binder.core.ZPListItemDataSource
import com.zoho.desk.platform.binder.core.ZPListView
import com.zoho.desk.platform.binder.core.ZPRender
import com.zoho.desk.platform.binder.core.ZPScreen
import com.zoho.desk.platform.binder.core.ZPScreenDataSource
import com.zoho.desk.platform.binder.core.ZPScreenSegmentType
import com.zoho.desk.platform.binder.core.ZPUIInstance
import com.zoho.desk.platform.binder.core.ZPUIState
import com.zoho.desk.platform.binder.core.ZPUIStateType
import com.zoho.desk.platform.binder.core.action.ZPActionHandler
import com.zoho.desk.platform.binder.core.data.ZPDataItem
import com.zoho.desk.platform.binder.core.data.ZPlatformContentPatternData
import com.zoho.desk.platform.binder.core.data.ZPlatformNavigationData
import com.zoho.desk.platform.binder.core.data.ZPlatformPageContentPatternData
import com.zoho.desk.platform.binder.core.data.ZPlatformPatternData
import com.zoho.desk.platform.binder.core.data.ZPlatformViewData
import com.zoho.desk.platform.binder.core.handlers.ZPListViewHandler
import com.zoho.desk.platform.binder.core.handlers.ZPScreenHandler
import com.zoho.desk.platform.binder.core.handlers.ZPlatformOnDetailUIHandler
import com.zoho.desk.platform.binder.core.handlers.ZPlatformOnListUIHandler
import com.zoho.desk.platform.binder.core.handlers.ZPlatformOnNavigationHandler
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants
import com.zoho.desk.platform.sdk.ZPlatformBaseActivity
import com.zoho.desk.platform.sdk.ZPlatformSDK

/* Stand-ins for the help-desk portal SDK (not the real SDK): the portal's binder bases. A portal
   binder fills ZPlatformViewData; these bases hand that to the platform renderer's binder contract
   (ZPScreen, ZPListView): each row is drawn with its pattern and the texts, icons and visibility
   its binder set; a ui state (no data, an error) shows its title; a binder's pages are listed in
   its paging view, the tab tapped picks the page; Back goes back (ZPScreen's default). */

/** The ui state type of the renderer for a portal one. */
internal fun ZPlatformUIProtoConstants.ZPUIStateType.toRenderer(): ZPUIStateType = when (this) {
    ZPlatformUIProtoConstants.ZPUIStateType.noData -> ZPUIStateType.NO_DATA
    ZPlatformUIProtoConstants.ZPUIStateType.networkError -> ZPUIStateType.NETWORK_ERROR
    ZPlatformUIProtoConstants.ZPUIStateType.load -> ZPUIStateType.LOAD
    else -> ZPUIStateType.DATA_ERROR
}

/** Copies what a portal binder set on a view to the renderer's item. */
internal fun ZPlatformViewData.copyTo(item: ZPDataItem) {
    if (text != null || placeHolder != null) item.setData(text, placeHolder)
    if (icon != null || placeHolderText != null) item.setImageData(placeHolderText = placeHolderText, placeHolderIcon = icon)
    isHidden?.let { item.isVisible = !it }
}

/**
 * Opens the screen a navigation names in the portal's activity (the renderer of its app id puts it
 * in the activity shown last): the bundle's "asapScreenKey" when it has one (the drawer screen
 * hands it on), else the navigation's key; a navigation that adds its screen (add()) puts it on the
 * back stack, so Back returns to the screen it came from.
 */
internal class PortalNavigationHandler(private val appId: String?) : ZPlatformOnNavigationHandler {
    constructor(context: Context) : this((context as? ZPlatformBaseActivity)?.appId)

    override fun startNavigation(data: ZPlatformNavigationData) {
        val screen = data.arguments?.getString("asapScreenKey") ?: data.destination ?: return
        appId?.let { ZPlatformSDK.getInstance(it).launchScreen(screen, data.arguments, data.addToBackStack) }
    }
}

/** The ui state a portal error shows: no network (error 101), else a data error. */
internal fun ZDPortalException.uiState() =
    if (errorCode == 101) ZPlatformUIProtoConstants.ZPUIStateType.networkError else ZPlatformUIProtoConstants.ZPUIStateType.dataError

/** Fills a ui state's views (zpErrorTitle, res/raw's uiStates): the title given, else the state's own. */
internal fun ZPUIStateType.prepare(context: Context, title: String?, prepareDataItem: ((String, ZPDataItem) -> Unit) -> Unit) =
    prepareDataItem { key, item ->
        if (key == "zpErrorTitle") item.setData(title ?: context.getString(when (this) {
            ZPUIStateType.NO_DATA -> R.string.DeskPortal_Errormsg_no_data
            ZPUIStateType.NETWORK_ERROR -> R.string.DeskPortal_Errormsg_network
            else -> R.string.DeskPortal_Errormsg_data_error
        }))
    }

/** A list screen of the portal: its rows (getZPlatformListData) and each row's views (bindListItem). */
open class ZDPortalListBinder(val context: Context) : ZPScreen, ZPListView {
    val deskCommonUtil: DeskCommonUtil = DeskCommonUtil.getInstance()
    val gson = Gson()
    var navHandler: ZPlatformOnNavigationHandler? = null
    var screenHandler: ZPScreenHandler? = null
    var listViewHandler: ZPListViewHandler? = null

    /** The rows shown. */
    val rows = ArrayList<ZPlatformContentPatternData>()

    open fun initialize(
        callerData: Bundle?,
        success: () -> Unit,
        failure: (ZPlatformUIProtoConstants.ZPUIStateType) -> Unit,
        onListUIHandler: ZPlatformOnListUIHandler,
        navigationHandler: ZPlatformOnNavigationHandler
    ) {
        navHandler = navigationHandler
    }

    open fun getZPlatformListData(
        success: (list: ArrayList<ZPlatformContentPatternData>) -> Unit,
        failure: (errorType: ZPlatformUIProtoConstants.ZPUIStateType) -> Unit,
        nextPageToken: String?,
        isRefresh: Boolean
    ) {
        success(arrayListOf())
    }

    open fun bindListItem(patternData: ZPlatformContentPatternData, bindingList: ArrayList<ZPlatformViewData>): ArrayList<ZPlatformViewData> =
        bindingList

    open fun doPerform(actionKey: String, patternData: ZPlatformPatternData?) {}

    override fun onScreenHandler(screenHandler: ZPScreenHandler) {
        this.screenHandler = screenHandler
    }

    override fun onListViewHandler(listViewHandler: ZPListViewHandler) {
        this.listViewHandler = listViewHandler
    }

    override fun initialize(initializer: ZPInitializer) {
        val listHandler = object : ZPlatformOnListUIHandler {
            override fun refresh() {
                listViewHandler?.refresh()
            }
        }
        val failure = { type: ZPlatformUIProtoConstants.ZPUIStateType ->
            screenHandler?.setUIState(ZPUIState.Show(type.toRenderer()))
            initializer.failure(type.name)
        }
        initialize(screenHandler?.arguments, {
            getZPlatformListData({ list ->
                rows.clear()
                rows.addAll(list)
                initializer.success()
                listViewHandler?.refresh()
            }, failure, null, false)
        }, failure, listHandler, navHandler ?: PortalNavigationHandler(context))
    }

    override fun prepareUIStateData(type: ZPUIStateType, prepareDataItem: ((String, ZPDataItem) -> Unit) -> Unit) =
        type.prepare(context, null, prepareDataItem)

    override fun doRender(render: (ZPScreenSegmentType) -> Unit) = render(ZPScreenSegmentType.CONTAINER)

    override fun render(type: ZPUIInstance): ZPRender =
        (type as? ZPUIInstance.List)?.let { rows.getOrNull(it.position)?.patternKey }?.let { ZPRender.Render(it) } ?: ZPRender.Default

    override fun getItemCount() = rows.size

    override fun prepareListViewData(listDataSource: ZPListItemDataSource) {
        val row = rows.getOrNull(listDataSource.position) ?: return
        val items = ArrayList<Pair<ZPlatformViewData, ZPDataItem>>()
        listDataSource.prepareData { key, item -> items += ZPlatformViewData(key) to item }
        bindListItem(row, ArrayList(items.map { it.first }))
        items.forEach { (view, item) -> view.copyTo(item) }
    }

    /** An action of a row's view, with the row (its position comes with the action). */
    override fun doPerform(actionHandler: ZPActionHandler) =
        doPerform(actionHandler.actionKey, actionHandler.listPosition?.let { rows.getOrNull(it) })
}

/** A detail screen of the portal (moduleId: the module it belongs to, ZDPCommonConstants). */
open class ZDPortalDetailsBinder(private val context: Context, val moduleId: String) : ZPScreen {
    private val deskCommonUtil = DeskCommonUtil.getInstance()
    private var uiHandler: ZPlatformOnDetailUIHandler? = null
    private var navHandler: ZPlatformOnNavigationHandler? = null
    private var screenHandler: ZPScreenHandler? = null
    private var screenTitle: String? = null

    fun getContext() = context
    fun getDeskCommonUtil(): DeskCommonUtil = deskCommonUtil
    fun getUiHandler() = uiHandler
    fun getNavHandler() = navHandler
    fun setScreenTitle(title: String?) {
        screenTitle = title
    }

    open fun bindItems(data: ZPlatformContentPatternData, items: ArrayList<ZPlatformViewData>): ArrayList<ZPlatformViewData> = items
    open fun bindTopNavigation(items: ArrayList<ZPlatformViewData>): ArrayList<ZPlatformViewData> = items
    /** Data the screen waits for before it is drawn (a screen without any reports from initialize). */
    open fun getZPlatformHeaderData(onHeaderSuccess: (ZPlatformContentPatternData) -> Unit, onFail: (ZPlatformUIProtoConstants.ZPUIStateType) -> Unit) {}

    open fun getZPlatformViewPagerData(recordId: String, fieldName: String): ArrayList<ZPlatformPageContentPatternData> = arrayListOf()
    override fun onResultData(requestKey: String, data: Bundle?) {}
    override fun resumeFromBackStack() {}
    open fun retryAction() {}
    open fun showHideToolbarProgress(show: Boolean) {}

    /** An error of the portal as the ui state the screen shows. */
    fun invokeOnFail(onFail: (ZPlatformUIProtoConstants.ZPUIStateType) -> Unit, exception: ZDPortalException) {
        onFail(exception.uiState())
    }

    open fun initialize(
        extras: Bundle?,
        onSuccess: () -> Unit,
        onFail: (ZPlatformUIProtoConstants.ZPUIStateType) -> Unit,
        detailUIHandler: ZPlatformOnDetailUIHandler,
        navigationHandler: ZPlatformOnNavigationHandler
    ) {
        uiHandler = detailUIHandler
        navHandler = navigationHandler
    }

    override fun onScreenHandler(screenHandler: ZPScreenHandler) {
        this.screenHandler = screenHandler
    }

    override fun initialize(initializer: ZPInitializer) {
        val handler = screenHandler
        val failure = { type: ZPlatformUIProtoConstants.ZPUIStateType ->
            handler?.setUIState(ZPUIState.Show(type.toRenderer()))
            initializer.failure(type.name)
        }
        initialize(handler?.arguments, { initializer.success() }, failure, object : ZPlatformOnDetailUIHandler {
            override fun getSavedInstanceState() = handler?.savedInstanceState
            override fun refresh() {
                handler?.refresh(ZPScreenSegmentType.CONTAINER)
            }

            override fun updateSegmentItemUI(segmentType: ZPlatformUIProtoConstants.ZPSegmentType, item: ZPlatformViewData) = refresh()
            override fun updateSegmentItemUI(segmentType: ZPlatformUIProtoConstants.ZPSegmentType, items: ArrayList<ZPlatformViewData>?) = refresh()
            override fun renderSegmentUI(segmentType: ZPlatformUIProtoConstants.ZPSegmentType) = refresh()
        }, PortalNavigationHandler(context))
        getZPlatformHeaderData({ initializer.success() }, failure)
    }

    override fun doRender(render: (ZPScreenSegmentType) -> Unit) = render(ZPScreenSegmentType.CONTAINER)

    /** The page shown (its screen) by a view that pages; null: the first. */
    private var page: String? = null

    /**
     * A view the binder sets scrolling on (setData(scrollEnabled)) pages through the screens of
     * getZPlatformViewPagerData: it lists the rows of the page shown, from that screen's binder.
     */
    override fun prepareScreenData(screenDataSource: ZPScreenDataSource) {
        val items = ArrayList<Pair<ZPlatformViewData, ZPDataItem>>()
        screenDataSource.prepareData { key, item -> items += ZPlatformViewData(key) to item }
        bindItems(ZPlatformContentPatternData("", ""), ArrayList(items.map { it.first }))
        items.forEach { (view, item) ->
            view.copyTo(item)
            if (view.isScrollEnabled != null) pageBinder(view.key)?.let { item.setListData(it) }
        }
    }

    private fun pageBinder(key: String): ZPListView? {
        val pages = getZPlatformViewPagerData("", key)
        val shown = pages.firstOrNull { it.screenRUid == page } ?: pages.firstOrNull() ?: return null
        val appId = (context as? ZPlatformBaseActivity)?.appId ?: return null
        return ZPlatformSDK.getInstance(appId).appDataProvider.platformDataProvider
            .onCreateBinder(shown.screenRUid, ZPlatformUIProtoConstants.ZPScreenType.list, moduleId, null) as? ZPListView
    }

    /** A tab (its action is named after a page's screen) shows its page. */
    override fun doPerform(actionHandler: ZPActionHandler) {
        if (getZPlatformViewPagerData("", "").none { it.screenRUid == actionHandler.actionKey }) return
        page = actionHandler.actionKey
        uiHandler?.refresh()
    }

    override fun prepareUIStateData(type: ZPUIStateType, prepareDataItem: ((String, ZPDataItem) -> Unit) -> Unit) =
        type.prepare(context, null, prepareDataItem)
}

/**
 * An article's web view: its HTML as plain text (what the text to speech reads) and the search in
 * it (highLightWords counts the matches). Without a web page here, the offsets are 0.
 */
open class ZDPortalWebViewBinder(val context: Context) {
    /** The article's HTML. */
    var html: String = ""
    var backgroundColor: String? = null
    var highlighted: String? = null

    fun getAsPlainText(html: String, onResult: (String, String) -> Unit) {
        val source = html.ifEmpty { this.html }
        onResult(Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY).toString(), source)
    }

    fun highLightText(text: String, isWord: Boolean, onOffset: (Int) -> Unit) {
        highlighted = text
        onOffset(0)
    }

    fun highLightText(text: String, caseSensitive: Boolean, onResult: (Boolean, Int, String) -> Unit) {
        highlighted = text
        onResult(true, 0, Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString())
    }

    fun highLightWords(text: String, index: Int, onResult: (Int, Int) -> Unit) {
        val plain = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString()
        val count = if (text.isEmpty()) 0 else Regex(Regex.escape(text), RegexOption.IGNORE_CASE).findAll(plain).count()
        onResult(count, 0)
    }

    fun setBackGroundColor(color: String, isDarkTheme: Boolean) {
        backgroundColor = color
    }
}
