package com.zoho.desk.platform.sdk.v2.ui.util

import android.widget.FrameLayout
import com.zoho.desk.platform.binder.core.ZPRender
import com.zoho.desk.platform.binder.core.ZPUIInstance
import com.zoho.desk.platform.binder.core.ZPUIState
import com.zoho.desk.platform.binder.core.ZPUIStateType
import com.zoho.desk.platform.binder.core.data.ZPDataItem
import com.zoho.desk.platform.sdk.data.ViewDataItem
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentListener
import com.zoho.desk.platform.sdk.v2.ui.fragment.PlatformFragment

/* Stand-ins for the renderer's helpers of this package that no file of the first commit holds. */

/** What applyUiStateGeneration needs to show a ui state (load, no data, errors) over a screen. */
internal class UIStateGenerationData(
    val uiState: ZPUIState,
    val uiStateWrapper: FrameLayout,
    val loadWrapper: FrameLayout,
    val prepareUIStateData: (ZPUIStateType, ((String, ZPDataItem) -> Unit) -> Unit) -> Unit,
    val render: (ZPUIInstance) -> ZPRender,
    val uiStateForLoadViewDataList: ArrayList<ViewDataItem>,
    val uiStateViewDataList: ArrayList<ViewDataItem>,
    val componentListener: ComponentListener,
    val onUIStateCreated: (ZPUIStateType) -> Unit
)

/** Draws a headless widget's segment (pattern patternKey) with the data the binder fills in. */
internal class PatternDataProvider(
    private val fragment: PlatformFragment,
    private val patternKey: String?
) : ((String, ZPDataItem) -> Unit) -> Unit {
    override fun invoke(filler: (String, ZPDataItem) -> Unit) {
        val data = fragment.headlessUIData
        data.segments?.firstOrNull { data.segmentType == null || it.segmentType == data.segmentType }?.let { segment ->
            SegmentViewBuilder.renderSegment(fragment.containerWrapper, segment, { key, item -> filler(key, item) }, fragment.helper, patternKey)
        }
    }
}
