/*
 * Adapts a String callback into a full rebind of a TextView, passing the view, UI item, listener
 * and view data held since construction to ComponentBinder.bind on each call.
 */
package com.zoho.desk.platform.sdk.v2.ui.component

import android.widget.TextView
import com.zoho.desk.platform.proto.ZPlatformUIProto
import com.zoho.desk.platform.sdk.data.ViewDataItem
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentBinder
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentListener

internal class TextViewItemBinder(
    private val view: TextView,
    private val item: ZPlatformUIProto.ZPItem,
    private val tag: ComponentListener,
    private val data: ViewDataItem
) : (String) -> Unit {
    override fun invoke(content: String) {
        ComponentBinder.bind(view, item, tag, data)
    }
}
