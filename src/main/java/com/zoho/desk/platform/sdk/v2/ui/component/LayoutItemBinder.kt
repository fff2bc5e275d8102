/*
 * Adapts a String callback into a full rebind of a LinearLayout, sending the layout, UI item,
 * listener and view data captured at construction to ComponentBinder.bind on every call.
 */
package com.zoho.desk.platform.sdk.v2.ui.component

import android.widget.LinearLayout
import com.zoho.desk.platform.proto.ZPlatformUIProto
import com.zoho.desk.platform.sdk.data.ViewDataItem
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentBinder
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentListener

internal class LayoutItemBinder(
    private val layout: LinearLayout,
    private val item: ZPlatformUIProto.ZPItem,
    private val tag: ComponentListener,
    private val data: ViewDataItem
) : (String) -> Unit {
    override fun invoke(viewType: String) {
        ComponentBinder.bind(layout, item, tag, data)
    }
}
