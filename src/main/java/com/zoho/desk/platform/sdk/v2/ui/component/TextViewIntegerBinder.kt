/*
 * Adapts an Int callback into a full rebind of a TextView: each call hands the view, its UI item,
 * the listener and the view data to ComponentBinder.bind.
 */
package com.zoho.desk.platform.sdk.v2.ui.component

import android.widget.TextView
import com.zoho.desk.platform.proto.ZPlatformUIProto
import com.zoho.desk.platform.sdk.data.ViewDataItem
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentBinder
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentListener

internal class TextViewIntegerBinder(
    private val view: TextView,
    private val item: ZPlatformUIProto.ZPItem,
    private val tag: ComponentListener,
    private val data: ViewDataItem
) : (Int) -> Unit {
    override fun invoke(gravity: Int) {
        ComponentBinder.bind(view, item, tag, data)
    }
}
