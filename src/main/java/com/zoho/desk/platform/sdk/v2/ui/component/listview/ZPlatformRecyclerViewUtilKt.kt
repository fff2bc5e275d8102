/*
 * Picks and installs a RecyclerView layout manager from the list and scroll styles. By default it
 * is a linear manager whose orientation follows the scroll direction. A grid layout type swaps in
 * a grid manager, and an overlap layout type keeps the linear one but adds a SpacingDecoration.
 * Both managers report scrolling as possible only when the scroll style enables it.
 */
@file:JvmName("ZPlatformRecyclerViewUtilKt")

package com.zoho.desk.platform.sdk.v2.ui.component.listview

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPDirection
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPListStyle
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPListStyle.ZPListLayoutType
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPScrollStyle
import com.zoho.desk.platform.sdk.ui.util.orZero

internal fun RecyclerView.applyListLayout(listStyle: ZPListStyle, scrollStyle: ZPScrollStyle) {

    val orientation =
        if (scrollStyle.direction == ZPDirection.horizontal) RecyclerView.HORIZONTAL else RecyclerView.VERTICAL

    // This is a var because the grid case replaces it; every other layout type keeps this linear
    // manager.
    var layoutManager: RecyclerView.LayoutManager = object :
        LinearLayoutManager(context, orientation, false) {
        // When scrolling is disabled, the manager refuses to scroll in either direction, whatever
        // its orientation.
        override fun canScrollHorizontally() =
            scrollStyle.isScrollEnabled && super.canScrollHorizontally()

        override fun canScrollVertically() =
            scrollStyle.isScrollEnabled && super.canScrollVertically()
    }

    when (listStyle.layoutType) {

        ZPListLayoutType.grid -> {

            // This constructor gives a vertical grid, so scrollStyle.direction has no effect here.
            // A missing column count becomes 0 through orZero, and is then raised to one column.
            listStyle.gridColumnCount.orZero().toInt().coerceAtLeast(1).let {
                layoutManager = object : GridLayoutManager(context, it) {
                    override fun canScrollHorizontally() =
                        scrollStyle.isScrollEnabled && super.canScrollHorizontally()

                    override fun canScrollVertically() =
                        scrollStyle.isScrollEnabled && super.canScrollVertically()
                }
            }
        }

        ZPListLayoutType.overlap -> {
            // Each call adds another decoration to this RecyclerView.
            addItemDecoration(SpacingDecoration())
        }

        else -> Unit
    }

    // The manager is assigned only after the when block, so only the final choice is ever
    // installed.
    this.layoutManager = layoutManager
}
