/*
 * Wraps ComponentBinder.bind as a nullable-String callback for an ImageView, passing the captured
 * view, item, listener and view data through on every call.
 */
package com.zoho.desk.platform.sdk.v2.ui.component

import android.widget.ImageView
import com.zoho.desk.platform.proto.ZPlatformUIProto
import com.zoho.desk.platform.sdk.data.ViewDataItem
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentBinder
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentListener

// Rebinds the image view when a string value changes.
class ImageBindStringLambda(val getImageView: ImageView?,
                 val item: ZPlatformUIProto.ZPItem?
    , val componentListener: ComponentListener?,
                 val zpViewData: ViewDataItem?) : Function1<String?, Unit> {
    override fun invoke(p1: String?) {
        // p1 is never read, so every call rebinds the same way.
        ComponentBinder.bind(getImageView, item,
            componentListener, zpViewData)
    }
}
