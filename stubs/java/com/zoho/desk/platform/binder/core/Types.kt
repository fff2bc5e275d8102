package com.zoho.desk.platform.binder.core

import android.os.Bundle
import com.zoho.desk.platform.binder.core.data.ZPDataItem

/* Stand-in for the binder contract the renderer calls (no file of the first commit holds it). */

/** What ZPCoreBinder.initialize reports back. */
interface ZPInitializer {
    fun success()
    fun failure(message: String)
}

/** The pattern (an item key of the segment's patterns) a segment, row or ui state is drawn with. */
sealed class ZPRender {
    object Default : ZPRender()
    class Render(val patternKey: String) : ZPRender()
}

/** What is being rendered: a list row, a screen segment or a ui state. */
sealed class ZPUIInstance {
    class List(val position: Int) : ZPUIInstance()
    class Screen(val segmentType: ZPScreenSegmentType) : ZPUIInstance()
    class UIState(val type: ZPUIStateType) : ZPUIInstance()
}

enum class ZPScreenSegmentType {
    TOP_NAVIGATION, BOTTOM_NAVIGATION, SEARCH, CONTAINER, COLLAPSING_HEADER, FLOATING_HEADER
}

enum class ZPUIStateType { LOAD, NO_DATA, DATA_ERROR, NETWORK_ERROR, CUSTOM }

sealed class ZPUIState {
    object Hide : ZPUIState()
    class Show(val type: ZPUIStateType) : ZPUIState()
}

/**
 * A segment handed to ZPScreen.prepareScreenData: the binder calls prepareData with its filler,
 * which the renderer calls with every item key it draws and that item's data.
 */
sealed class ZPScreenDataSource(val prepareData: ((String, ZPDataItem) -> Unit) -> Unit) {
    class Container(prepareData: ((String, ZPDataItem) -> Unit) -> Unit) : ZPScreenDataSource(prepareData)
    class TopNavigation(prepareData: ((String, ZPDataItem) -> Unit) -> Unit) : ZPScreenDataSource(prepareData)
}

/** A list row handed to ZPListView.prepareListViewData: like ZPScreenDataSource, for the row at position. */
class ZPListItemDataSource(
    val position: Int,
    val data: Any? = null,
    val payload: ((String, ZPDataItem) -> Unit) -> Unit
) {
    fun prepareData(filler: (String, ZPDataItem) -> Unit) = payload(filler)
}

/** A back press handed to the screen binder; perform ends it (with a result for a request key). */
interface ZPBackPress {
    fun perform(requestKey: String, data: Bundle?)
}
