/*
 * Shows placeholder text in a toast when the image is clicked, placed relative to the image.
 * ViewGenerator builds the toast content. The offset is the distance from the root view's center
 * to the clicked view's center, moved up by one parent height.
 */
package com.zoho.desk.platform.sdk.v2.ui.component

import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import com.zoho.desk.platform.binder.core.data.ZPDataItem
import com.zoho.desk.platform.proto.ZPlatformUIProto
import com.zoho.desk.platform.sdk.ui.classic.ClassicLayoutUtil
import com.zoho.desk.platform.sdk.v2.ui.component.util.ViewGenerationData
import com.zoho.desk.platform.sdk.v2.ui.component.util.ViewGenerator

// Shows the placeholder data in a toast near the image when the image is clicked.
class PlaceholderClickLambda(val getImageView: ImageView,
                 val item: ZPlatformUIProto.ZPItem,
                 val viewGenerationData:ViewGenerationData) : Function1<ZPDataItem.ZPDataValue?, Unit> {

    override fun invoke(p1: ZPDataItem.ZPDataValue?) {
        // When p1 or its placeHolderData is null, no listener is set and any earlier click
        // listener stays in place.
        p1?.placeHolderData?.let { placeHolderData ->
            getImageView.setOnClickListener {
                bindPlaceholderClick(item, placeHolderData, viewGenerationData, it)
            }
        }
    }

   private fun bindPlaceholderClick(item: ZPlatformUIProto.ZPItem, placeHolderText: String, viewGenerationData: ViewGenerationData, v: View) {
        val rect = Rect();
        val parentHeight = (v.parent as View).height
        var verticalShift = 0
        var horizontalShift = 0
        // Offsets are measured from the center of the root view to the center of the clicked view.
        if (v.getGlobalVisibleRect(rect)) {
            val rootView = v.rootView
            val rootCenterX = rootView.right / 2
            val rootCenterY = rootView.bottom / 2
            rect.let {
                val relativeCenterX: Int = ((it.right - it.left) / 2) + it.left
                val relativeCenterY: Int = ((it.bottom - it.top)/2) + it.top
                verticalShift = when {
                    // Example: a root bottom of 2000 gives a center of 1000, and a view centered
                    // at 1400 with parent height 100 gives 1400 - 1000 - 100 = 300. Both branches
                    // reduce to relativeCenterY - rootCenterY - parentHeight.
                    relativeCenterY > rootCenterY -> relativeCenterY - rootCenterY - parentHeight
                    else -> -(rootCenterY - relativeCenterY)-parentHeight
                }

                when {
                    // Both branches likewise equal relativeCenterX - rootCenterX, which is
                    // negative left of center.
                    relativeCenterX < rootCenterX -> horizontalShift = -(rootCenterX - relativeCenterX)
                    relativeCenterX >= rootCenterX -> horizontalShift = relativeCenterX - rootCenterX
                }

            }
        }

        // The width comes from the first child item's size attribute, or is WRAP_CONTENT when
        // there is no child or no attribute.
        val width = item.itemsList?.firstOrNull()?.itemSizeAttribute?.let {
            ClassicLayoutUtil.resolveSize(it, v.context)
        } ?: ViewGroup.LayoutParams.WRAP_CONTENT

        val wrapLayout = LinearLayout(v.context);
        wrapLayout.orientation = LinearLayout.VERTICAL;
        wrapLayout.layoutParams = LinearLayout.LayoutParams(
            width,
            ViewGroup.LayoutParams.WRAP_CONTENT);

        // Children are generated into the wrapper using a copy of viewGenerationData whose
        // prepareData sets the data it receives to the placeholder text.
        with(ViewGenerator) { wrapLayout.addChildren(viewGenerationData.copy(parent = wrapLayout, prepareData = { _, data ->
            data.setData(placeHolderText)
        })) }

        val toast = Toast(v.context)
        toast.duration = Toast.LENGTH_SHORT
        toast.view = wrapLayout;
        // Full-width content fills the toast horizontally; otherwise the toast is centered.
        val gravity = when (width) {
            ViewGroup.LayoutParams.MATCH_PARENT -> Gravity.FILL_HORIZONTAL or Gravity.CENTER_VERTICAL
            else -> Gravity.CENTER
        }
        // If getGlobalVisibleRect returned false, both shifts stay 0 and the toast sits unshifted
        // at its gravity point.
        toast.setGravity(gravity, horizontalShift, verticalShift)
        toast.show()
    }
}
