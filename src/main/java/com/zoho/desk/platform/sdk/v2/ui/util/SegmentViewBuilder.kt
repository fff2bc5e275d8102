/*
 * Builds a segment's view tree inside a container. It replaces the container's contents with a
 * vertical LinearLayout, sized from the segment's size attribute and styled from its style. It
 * then looks up the segment's item for the given pattern key and generates child views into that
 * layout.
 */
package com.zoho.desk.platform.sdk.v2.ui.util

import android.view.ViewGroup
import android.widget.LinearLayout
import com.zoho.desk.platform.proto.ZPlatformUIProto
import com.zoho.desk.platform.sdk.data.ViewDataItem
import com.zoho.desk.platform.sdk.ui.classic.ClassicLayoutUtil
import com.zoho.desk.platform.sdk.ui.classic.ClassicViewBinder
import com.zoho.desk.platform.sdk.ui.classic.ItemLookup
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentListener
import com.zoho.desk.platform.sdk.v2.ui.component.util.ViewGenerationData
import com.zoho.desk.platform.sdk.v2.ui.component.util.ViewGenerator

internal object SegmentViewBuilder {

internal fun renderSegment(
    container: ViewGroup,
    segmentData: ZPlatformUIProto.ZPSegment,
    prepareData: (String, ViewDataItem) -> Unit,
    componentListener: ComponentListener,
    patternKey: String?
) {
    // Clearing first means re-rendering the same container replaces the old segment views instead
    // of stacking them.
    container.removeAllViews()
    val newView = LinearLayout(container.context).apply {
        orientation = LinearLayout.VERTICAL
        // The layout params are created from this layout before it is added to the container.
        layoutParams = ClassicLayoutUtil.createLayoutParams(this, segmentData.segmentSizeAttribute)
        ClassicViewBinder.bind(this, componentListener, segmentData.style)
    }
    container.addView(newView)

    // If no item is found, the container keeps only the empty styled layout.
    ItemLookup.findItem(
        segmentData,
        componentListener.componentDependencies,
        patternKey
    )?.let { item ->
        ViewGenerator.generateView(
            ViewGenerationData(
                newView,
                item,
                prepareData,
                componentListener
            )
        )
    }
}
}
