/*
 * Adapts a nullable data-value callback into a full rebind of a LinearLayout: each call, even with
 * a null value, passes the layout, its UI item, the listener and the view data to
 * ComponentBinder.bind.
 */
package com.zoho.desk.platform.sdk.v2.ui.component

import android.widget.LinearLayout
import com.zoho.desk.platform.binder.core.data.ZPDataItem
import com.zoho.desk.platform.proto.ZPlatformUIProto
import com.zoho.desk.platform.sdk.data.ViewDataItem
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentBinder
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentListener

internal class LayoutDataBinder(
    private val layout: LinearLayout,
    private val item: ZPlatformUIProto.ZPItem,
    private val tag: ComponentListener,
    private val data: ViewDataItem
) : (ZPDataItem.ZPDataValue?) -> Unit {
    override fun invoke(value: ZPDataItem.ZPDataValue?) {
        ComponentBinder.bind(layout, item, tag, data)
    }
}
