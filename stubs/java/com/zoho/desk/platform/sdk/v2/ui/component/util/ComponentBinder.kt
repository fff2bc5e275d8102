package com.zoho.desk.platform.sdk.v2.ui.component.util

import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.zoho.desk.platform.proto.ZPlatformUIProto
import com.zoho.desk.platform.sdk.data.ViewDataItem
import com.zoho.desk.platform.sdk.ui.classic.customviews.ClassicCustomView
import com.zoho.desk.platform.sdk.v2.ui.component.imageView.ImageComponentView

/**
 * Stand-in: applies a view's data item (visibility, text, colour) to the view. The renderer calls
 * it again whenever the item's colour or conditional value changes.
 */
object ComponentBinder {

    fun bind(view: View?, item: ZPlatformUIProto.ZPItem?, listener: ComponentListener?, data: ViewDataItem?) {
        if (view == null || data == null) return
        view.visibility = if (data.isVisible) View.VISIBLE else View.GONE
        val color = data.dataColor
        when (view) {
            is TextView -> {
                data.dataValue?.data?.let { view.text = it }
                color?.let { view.setTextColor(it) }
            }
            is ImageView -> color?.let { view.setColorFilter(it) }
        }
    }

    fun bind(view: ClassicCustomView, item: ZPlatformUIProto.ZPItem?, listener: ComponentListener?, data: ViewDataItem?) =
        bind(view as? View, item, listener, data)

    fun bind(view: ProgressBar?, item: ZPlatformUIProto.ZPItem?, listener: ComponentListener?, data: ViewDataItem?, determinate: Boolean) {
        bind(view as View?, item, listener, data)
        data?.dataColor?.let { view?.progressTintList = ColorStateList.valueOf(it) }
    }

    /** A separator: the colour goes to the line, the visibility to its wrapper. */
    fun bind(view: View, layout: LinearLayout, item: ZPlatformUIProto.ZPItem?, listener: ComponentListener?, data: ViewDataItem?) {
        if (data == null) return
        layout.visibility = if (data.isVisible) View.VISIBLE else View.GONE
        data.dataColor?.let { view.setBackgroundColor(it) }
    }

    /** An image: the colour tints it. */
    fun bind(view: ImageComponentView, item: ZPlatformUIProto.ZPItem?, listener: ComponentListener?, conditionalValue: String?, dataColor: Int?) {
        dataColor?.let {
            view.placeHolderTintColor = it
            view.getImageView()?.setColorFilter(it)
        }
    }
}
