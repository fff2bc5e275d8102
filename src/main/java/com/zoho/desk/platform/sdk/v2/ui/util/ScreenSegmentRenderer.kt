/*
 * Renders one screen segment into a wrapper view. The renderer asks the view model how the screen
 * instance for its segment type should render, and takes a pattern key from it only when the
 * answer is ZPRender.Render. It then hands the view model a TopNavigation data source, whose
 * callback builds the segment's views with the fragment's component utilities.
 */
package com.zoho.desk.platform.sdk.v2.ui.util

import android.view.ViewGroup
import com.zoho.desk.platform.binder.core.ZPRender
import com.zoho.desk.platform.binder.core.ZPScreenDataSource
import com.zoho.desk.platform.binder.core.ZPScreenSegmentType
import com.zoho.desk.platform.binder.core.ZPUIInstance
import com.zoho.desk.platform.proto.ZPlatformUIProto
import com.zoho.desk.platform.sdk.v2.ui.fragment.ScreenFragment

class ScreenSegmentRenderer(
    private val fragment: ScreenFragment,
    private val segmentType: ZPScreenSegmentType
) : Function2<ZPlatformUIProto.ZPSegment, ViewGroup, Unit> {

    override fun invoke(
        segment: ZPlatformUIProto.ZPSegment,
        wrapper: ViewGroup
    ) {

        val render = fragment.viewModel.render(ZPUIInstance.Screen(segmentType))
        // Any other ZPRender result leaves patternKey null for the item lookup.
        val patternKey = if (render is ZPRender.Render) render.patternKey else null

        // Rendering happens inside the callback, so views are built only when the view model
        // invokes it with its data-preparation function.
        fragment.viewModel.prepareScreenData(
            ZPScreenDataSource.TopNavigation { prepareData ->
                SegmentViewBuilder.renderSegment(
                    wrapper,
                    segment,
                    prepareData,
                    fragment.componentUtil,
                    patternKey
                )
            })

    }
}
