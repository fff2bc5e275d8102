/*
 * Re-binds an image component when its data color changes. The new String goes to
 * ComponentBinder.bind ahead of the data item's stored dataColor, along with the view, item and
 * listener captured at construction.
 */
package com.zoho.desk.platform.sdk.v2.ui.component

import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPItem
import com.zoho.desk.platform.sdk.data.ViewDataItem
import com.zoho.desk.platform.sdk.v2.ui.component.imageView.ImageComponentView
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentBinder
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentListener

internal class ImageDataColorCallback(
    private val imageView: ImageComponentView,
    private val item: ZPItem,
    private val componentState: ComponentListener,
    private val zpDataItem: ViewDataItem
):(String?) -> Unit {
    override fun invoke(p1: String?) {
        ComponentBinder.bind(imageView, item, componentState, p1,zpDataItem.dataColor)
    }
}
