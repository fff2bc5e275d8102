/*
 * Re-binds an image component when its conditional value changes. The data item's stored
 * conditional value and the new Int are passed to ComponentBinder.bind, together with the captured
 * view, item and listener.
 */
package com.zoho.desk.platform.sdk.v2.ui.component

import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPItem
import com.zoho.desk.platform.sdk.data.ViewDataItem
import com.zoho.desk.platform.sdk.v2.ui.component.imageView.ImageComponentView
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentBinder
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentListener

internal class ImageConditionalValueCallback(
    private val imageView: ImageComponentView,
    private val item: ZPItem,
    private val componentState: ComponentListener,
    private val zpDataItem: ViewDataItem
):(Int?) -> Unit {
    override fun invoke(p1: Int?) {
        ComponentBinder.bind(imageView, item, componentState, zpDataItem.conditionalValue,p1)
    }
}
