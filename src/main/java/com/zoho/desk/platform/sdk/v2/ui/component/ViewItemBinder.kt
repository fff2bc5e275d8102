/*
 * Adapts a String callback into a rebind of a view together with a LinearLayout; each call hands
 * both views, the UI item, the listener and the view data to ComponentBinder.bind.
 */
package com.zoho.desk.platform.sdk.v2.ui.component

import android.view.View
import android.widget.LinearLayout
import com.zoho.desk.platform.proto.ZPlatformUIProto
import com.zoho.desk.platform.sdk.data.ViewDataItem
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentBinder
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentListener

internal class ViewItemBinder(
    private val view: View,
    private val layout: LinearLayout,
    private val item: ZPlatformUIProto.ZPItem,
    private val tag: ComponentListener,
    private val data: ViewDataItem
) : (String) -> Unit {
    override fun invoke(label: String) {
        ComponentBinder.bind(view, layout, item, tag, data)
    }
}
