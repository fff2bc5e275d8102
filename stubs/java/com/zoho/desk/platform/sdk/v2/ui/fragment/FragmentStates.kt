/*
 * Routes a screen's binder events to its views. The collector factories return suspend lambdas
 * that turn list changes into RecyclerView notifications, web updates into calls on the first
 * WebView found under containerWrapper, and toasts, ui states and fragment results into the
 * matching fragment calls. observeScreenState launches one child coroutine per view-model flow and
 * returns only when all of them end. renderScreen hides the load wrapper when isLoadingShown is
 * set, then draws each segment that doRender names, limited to only when it is non-null. Content
 * and search segments each get a FrameLayout, tagged by index, inside one tagged vertical
 * LinearLayout, so a re-render finds and reuses the same frame. A list segment keeps one
 * RecyclerView, found by an id derived from rUid, and one PatternListAdapter; when that
 * RecyclerView already exists, a later render only notifies the adapter.
 */
package com.zoho.desk.platform.sdk.v2.ui.fragment

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.setFragmentResultListener
import androidx.recyclerview.widget.RecyclerView
import com.zoho.desk.platform.binder.core.ZPRender
import com.zoho.desk.platform.binder.core.ZPScreenDataSource
import com.zoho.desk.platform.binder.core.ZPScreenSegmentType
import com.zoho.desk.platform.binder.core.ZPUIInstance
import com.zoho.desk.platform.proto.ZPlatformUIProto
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants
import com.zoho.desk.platform.sdk.provider.HeadlessUIData
import com.zoho.desk.platform.sdk.util.ErrorReporter
import com.zoho.desk.platform.sdk.util.ListChangeEvent
import com.zoho.desk.platform.sdk.util.ResultEvent
import com.zoho.desk.platform.sdk.util.StateUpdate
import com.zoho.desk.platform.sdk.util.ViewEvent
import com.zoho.desk.platform.binder.core.ZPUIState
import com.zoho.desk.platform.sdk.v2.ui.component.listview.adapter.PatternListAdapter
import com.zoho.desk.platform.sdk.v2.ui.component.listview.applyListLayout
import com.zoho.desk.platform.sdk.v2.ui.util.SegmentRenderLambda2
import com.zoho.desk.platform.sdk.v2.ui.util.SegmentViewBuilder
import com.zoho.desk.platform.sdk.v2.ui.util.showDetailUiState
import com.zoho.desk.platform.sdk.v2.ui.util.showFragmentUiState
import com.zoho.desk.platform.sdk.v2.ui.util.toScreenSegmentType
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/*
 * Stand-ins for the collectors and render steps PlatformFragment and ScreenFragment call and that
 * no file of the first commit holds.
 */

/** A headless widget draws its segment (the one of its arguments, else the first) into its container. */
internal fun PlatformFragment.renderSegment(
    screen: ZPlatformUIProto.ZPScreen,
    segments: List<ZPlatformUIProto.ZPSegment>,
    arguments: Bundle?,
    layoutId: Int,
    container: ViewGroup,
    data: HeadlessUIData
) {
    segments.firstOrNull { data.segmentType == null || it.segmentType == data.segmentType }?.let {
        SegmentRenderLambda2(this).invoke(screen, it)
    }
}

internal fun segmentChangeCollector(fragment: PlatformFragment): suspend (ListChangeEvent) -> Unit = { event ->
    fragment.listAdapter?.applyChange(event)
}

internal fun RecyclerView.Adapter<*>.applyChange(event: ListChangeEvent) = when (event) {
    ListChangeEvent.ListRefreshEvent -> notifyDataSetChanged()
    is ListChangeEvent.InsertEvent -> notifyItemRangeInserted(event.position, event.count)
    is ListChangeEvent.DeleteEvent -> notifyItemRangeRemoved(event.position, event.count)
    is ListChangeEvent.ItemMoved -> notifyItemMoved(event.fromPosition, event.toPosition)
    is ListChangeEvent.ItemsChanged -> notifyItemRangeChanged(event.position, event.count)
}

private fun View.findWebView(): WebView? = when (this) {
    is WebView -> this
    is ViewGroup -> (0 until childCount).asSequence().mapNotNull { getChildAt(it).findWebView() }.firstOrNull()
    else -> null
}

internal fun webViewActionCollector(fragment: PlatformFragment): suspend (StateUpdate) -> Unit = { update ->
    val webView = fragment.containerWrapper.findWebView()
    when (update) {
        is StateUpdate.SetContentEvent -> webView?.loadDataWithBaseURL(null, update.content, "text/html", "UTF-8", null)
        StateUpdate.RefreshEvent -> webView?.reload()
        is StateUpdate.EvaluateJavascriptEvent -> webView?.evaluateJavascript(update.script, update.callback)
        is StateUpdate.SetBaseUrlEvent -> webView?.loadUrl(update.url)
        else -> Unit
    }
}

internal fun toastCollector(fragment: PlatformFragment): suspend (String) -> Unit = { message ->
    Toast.makeText(fragment.requireContext(), message, Toast.LENGTH_SHORT).show()
}

internal fun uiStateCollector(fragment: PlatformFragment): suspend (ZPUIState) -> Unit = { state ->
    fragment.showFragmentUiState(state, null)
}

internal fun resultCollector(fragment: PlatformFragment): suspend (ResultEvent) -> Unit = { event ->
    when (event) {
        is ResultEvent.SetResultEvent -> fragment.parentFragmentManager.setFragmentResult(event.requestKey, event.data ?: Bundle())
        is ResultEvent.SubscribeResultEvent -> fragment.setFragmentResultListener(event.requestKey) { key, bundle ->
            fragment.viewModel.onResultData(key, bundle)
        }
    }
}

/**
 * A screen's life after its binder is initialized: the binder's doRender names the segments to
 * draw; each is drawn into its wrapper (top and bottom navigation, headers, content) with the data
 * the binder fills in; refreshes, ui states, toasts and results of the binder's screen handler
 * are applied as they come.
 */
internal suspend fun ScreenFragment.observeScreenState() = coroutineScope {
    launch {
        viewModel.event.collect {
            when (it) {
                ViewEvent.Ready -> renderScreen(null)
                is ViewEvent.Error -> ErrorReporter.report(screenProvider, it.error)
            }
        }
    }
    launch { viewModel._refreshEvent.collect { renderScreen(null) } }
    launch { viewModel._segmentRefreshEvent.collect { renderScreen(it) } }
    launch { viewModel._choiceChannel.collect { listAdapter?.applyChange(it) } }
    launch { viewModel._changeUIStateEvent.collect { showDetailUiState(it, null) } }
    launch { viewModel._toastEvent.collect { Toast.makeText(requireContext(), it, Toast.LENGTH_SHORT).show() } }
    launch {
        viewModel._resultQueue.collect { event ->
            when (event) {
                is ResultEvent.SetResultEvent -> parentFragmentManager.setFragmentResult(event.requestKey, event.data ?: Bundle())
                is ResultEvent.SubscribeResultEvent -> com.zoho.desk.platform.sdk.v2.ui.util.setResultListener(this@observeScreenState, event.requestKey)
            }
        }
    }
}

/** Draws the segments the binder's doRender names (only segment when given). */
internal fun ScreenFragment.renderScreen(only: ZPScreenSegmentType?) {
    if (screenUIDataProvider.isLoadingShown) {
        screenUIDataProvider.isLoadingShown = false
        loadWrapper.visibility = View.GONE
    }
    viewModel.doRender { type ->
        if (only == null || only == type) {
            screenUIDataProvider.zpScreen.segmentsList
                .filter { it.segmentType.toScreenSegmentType() == type }
                .forEachIndexed { index, segment -> renderScreenSegment(type, segment, index) }
        }
    }
}

private fun ScreenFragment.segmentWrapper(type: ZPScreenSegmentType, index: Int): ViewGroup? {
    val wrapper: ViewGroup = when (type) {
        ZPScreenSegmentType.TOP_NAVIGATION -> topNavigationWrapper
        ZPScreenSegmentType.BOTTOM_NAVIGATION -> bottomNavigationWrapper
        ZPScreenSegmentType.COLLAPSING_HEADER -> headerWrapper
        ZPScreenSegmentType.FLOATING_HEADER -> floatingWrapper
        else -> contentContainer
    } ?: return null
    if (type != ZPScreenSegmentType.CONTAINER && type != ZPScreenSegmentType.SEARCH) return wrapper
    // The content segments stack in one column, each in its own frame.
    val column = wrapper.findViewWithTag<LinearLayout>("Z_PLATFORM_SEGMENTS") ?: LinearLayout(wrapper.context).apply {
        tag = "Z_PLATFORM_SEGMENTS"
        orientation = LinearLayout.VERTICAL
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        wrapper.addView(this)
    }
    val frameTag = "Z_PLATFORM_SEGMENT_$index"
    return column.findViewWithTag<FrameLayout>(frameTag) ?: FrameLayout(wrapper.context).apply {
        tag = frameTag
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        column.addView(this)
    }
}

private fun ScreenFragment.renderScreenSegment(type: ZPScreenSegmentType, segment: ZPlatformUIProto.ZPSegment, index: Int) {
    val wrapper = segmentWrapper(type, index) ?: return
    val zpScreen = screenUIDataProvider.zpScreen
    if (segment.segmentType == ZPlatformUIProtoConstants.ZPSegmentType.listItem) {
        // A list screen's rows: a RecyclerView whose rows the screen's binder (a ZPListView) fills.
        (wrapper.layoutParams as? LinearLayout.LayoutParams)?.let { it.height = 0; it.weight = 1f }
        val adapter = listAdapter ?: PatternListAdapter(
            zpScreen.rUid, viewModel, segment.patternsList,
            componentUtil.copy(proceedDoPerform = { viewModel.doPerform(it.actionHandler) })
        ).also { listAdapter = it }
        val recyclerView = wrapper.findViewById<RecyclerView>((zpScreen.rUid + "Z_PLATFORM_RECYCLER_VIEW").hashCode())
        if (recyclerView == null) {
            wrapper.removeAllViews()
            wrapper.addView(RecyclerView(wrapper.context).apply {
                id = (zpScreen.rUid + "Z_PLATFORM_RECYCLER_VIEW").hashCode()
                layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                applyListLayout(segment.style.listStyle, segment.style.scrollStyle)
                this.adapter = adapter
            })
        } else {
            adapter.notifyDataSetChanged()
        }
        return
    }
    val patternKey = (viewModel.render(ZPUIInstance.Screen(type)) as? ZPRender.Render)?.patternKey
    val render: ((String, com.zoho.desk.platform.binder.core.data.ZPDataItem) -> Unit) -> Unit = { filler ->
        SegmentViewBuilder.renderSegment(wrapper, segment, { key, item -> filler(key, item) }, componentUtil, patternKey)
    }
    viewModel.prepareScreenData(
        if (type == ZPScreenSegmentType.TOP_NAVIGATION) ZPScreenDataSource.TopNavigation(render)
        else ZPScreenDataSource.Container(render)
    )
}
