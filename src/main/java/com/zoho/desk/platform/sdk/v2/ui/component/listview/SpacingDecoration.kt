/*
 * Makes list rows overlap by giving each row after the first a negative offset on its leading
 * edge. The offset is taken from the width in the row's item size attribute. It is converted to
 * pixels and divided by 2.5, so a width that toPixels turns into 100 px gives an offset of -40. It
 * only acts when the RecyclerView's adapter is a ClassicListAdapter.
 */
package com.zoho.desk.platform.sdk.v2.ui.component.listview

import android.graphics.Rect
import android.view.View
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.zoho.desk.platform.sdk.ui.classic.ItemLookup
import com.zoho.desk.platform.sdk.ui.classic.listview.adapter.ClassicListAdapter
import com.zoho.desk.platform.sdk.ui.classic.toPixels

internal class SpacingDecoration : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val itemPosition = parent.getChildAdapterPosition(view)
        // The first row and views with no adapter position (-1) get no offset.
        if (itemPosition > 0) {

            (parent.adapter as? ClassicListAdapter)?.let {
                val item = ItemLookup.findItem(
                    it.context,
                    it.dependencies.appDataProvider,
                    it.patterns[itemPosition].patternKey
                )
                // A missing, zero or negative width leaves the offsets untouched.
                val gap = item?.itemSizeAttribute?.width?.value?.takeIf { it > 0 }

                // Negative offset on the leading side makes the items overlap
                gap?.let { size ->
                    if (ViewCompat.getLayoutDirection(parent) == View.LAYOUT_DIRECTION_RTL) {
                        // In right-to-left layouts the leading edge is the right side.
                        outRect.right = (-size.toFloat().toPixels(view.context) / 2.5).toInt()
                    } else {
                        outRect.left = (-size.toFloat().toPixels(view.context) / 2.5).toInt()
                    }
                }
            }
        }
    }
}
