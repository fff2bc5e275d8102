/*
 * Renders one segment of a platform screen into a PlatformFragment, acting as a function from a
 * screen and segment to a result. For a list screen's listItem segment, it builds a
 * PatternListAdapter and stores it on the fragment. It then replaces the contents of the
 * fragment's container with a vertical LinearLayout holding a RecyclerView that uses that adapter.
 * Every other segment is resolved to a pattern key through the view model's render call, and that
 * key is handed to prepareScreenData wrapped in a PatternDataProvider.
 */
package com.zoho.desk.platform.sdk.v2.ui.util

import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.zoho.desk.platform.binder.core.ZPRender
import com.zoho.desk.platform.binder.core.ZPScreenDataSource
import com.zoho.desk.platform.binder.core.ZPUIInstance
import com.zoho.desk.platform.proto.ZPlatformUIProto
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants
import com.zoho.desk.platform.sdk.ui.classic.ClassicLayoutUtil
import com.zoho.desk.platform.sdk.ui.classic.ClassicViewBinder
import com.zoho.desk.platform.sdk.ui.util.BooleanUtil
import com.zoho.desk.platform.sdk.v2.ui.component.listview.adapter.PatternListAdapter
import com.zoho.desk.platform.sdk.v2.ui.component.listview.applyListLayout
import com.zoho.desk.platform.sdk.v2.ui.fragment.PlatformFragment

internal class SegmentRenderLambda2(private val fragment: PlatformFragment) : (ZPlatformUIProto.ZPScreen, ZPlatformUIProto.ZPSegment) -> Any? {
    override fun invoke(
        screen: ZPlatformUIProto.ZPScreen,
        segment: ZPlatformUIProto.ZPSegment
    ): Any? {

        // Only this pairing gets a RecyclerView; a listItem segment on any other screen type, or
        // any other segment on a list screen, takes the else branch.
        if (screen.screenType == ZPlatformUIProtoConstants.ZPScreenType.list && segment.segmentType == ZPlatformUIProtoConstants.ZPSegmentType.listItem) {

            fragment.listAdapter = PatternListAdapter(
                screen.rUid,
                fragment.viewModel,
                segment.patternsList,
                fragment.helper
            )
            // The adapter is read back from the fragment property; if that read yields null, the
            // method returns null instead of Unit.
            val adapter: PatternListAdapter = fragment.listAdapter ?: return null

            // Hashing the screen's rUid with a fixed suffix gives the same view id each time the
            // same screen is rendered.
            val viewId = (screen.rUid + "Z_PLATFORM_RECYCLER_VIEW").hashCode()
            val patternWrapper = fragment.containerWrapper
            val componentListener = fragment.helper
            if (segment.segmentType == ZPlatformUIProtoConstants.ZPSegmentType.listItem) {
                // Clearing first means a repeated render replaces the previous list rather than
                // stacking a second one.
                patternWrapper.removeAllViews()
                val parent = LinearLayout(patternWrapper.context).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = ClassicLayoutUtil.createLayoutParams(
                        this,
                        segment.segmentSizeAttribute
                    )
                }
                patternWrapper.addView(parent)
                val recyclerView = RecyclerView(parent.context).apply {
                    id = viewId
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    // Both flags follow the segment's scroll setting and become false when the
                    // style or scroll style is absent.
                    isScrollContainer = BooleanUtil.orFalse(segment.style?.scrollStyle?.isScrollEnabled)
                    isNestedScrollingEnabled = BooleanUtil.orFalse(segment.style?.scrollStyle?.isScrollEnabled)
                    ClassicLayoutUtil.applySize(this, segment.segmentSizeAttribute)
                    applyListLayout(
                        segment.style.listStyle,
                        segment.style.scrollStyle,
                    )
                    parent.addView(this)
                    this.adapter = adapter
                }
                // Styles are bound on the wrapping LinearLayout once the RecyclerView is inside
                // it.
                ClassicViewBinder.bindLayout(parent, componentListener, segment.style)
            }
        } else {
            // The segment type is mapped to a screen instance so the view model can choose its
            // pattern; a result other than ZPRender.Render leaves patternKey null.
            val screenType = ZPUIInstance.Screen(segment.segmentType.toScreenSegmentType())
            val patternKey =
                (fragment.viewModel.render(screenType) as? ZPRender.Render)?.patternKey
            fragment.viewModel.prepareScreenData(
                ZPScreenDataSource.Container(
                    PatternDataProvider(fragment, patternKey)
                )
            )
        }
        // Unit signals a completed render; null is returned only from the adapter check above.
        return Unit
    }
}
