/*
 * Re-binds a classic custom view when a conditional value changes. The incoming Int is ignored,
 * and the view, item, listener and data item captured at construction are passed to
 * ComponentBinder.bind again.
 */
package com.zoho.desk.platform.sdk.v2.ui.component

import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPItem
import com.zoho.desk.platform.sdk.data.ViewDataItem
import com.zoho.desk.platform.sdk.ui.classic.customviews.ClassicCustomView
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentBinder
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentListener

internal class ClassicConditionalValueCallback(
    private val view: ClassicCustomView,
    private val item: ZPItem,
    private val componentState: ComponentListener,
    private val zpDataItem: ViewDataItem
):(Int?)->Unit {
    override fun invoke(p1: Int?) {
        ComponentBinder.bind(view,item, componentState, zpDataItem)
    }
}
