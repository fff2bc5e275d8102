/*
 * Handles the outcome of an image load attempt for an ImageComponentView, unless a shared
 * cancellation flag is set. On success it binds the component with the ZPlatformOnImageRendered
 * event and the view data's colour. On failure it hands the error to ImageErrorHandler. In both
 * cases it detaches itself as listener and then renders the view again.
 */
package com.zoho.desk.platform.sdk.v2.ui.component

import com.bumptech.glide.load.engine.GlideException
import com.zoho.desk.platform.binder.core.data.ZPDataItem
import com.zoho.desk.platform.proto.ZPlatformUIProto
import com.zoho.desk.platform.sdk.data.ViewDataItem
import com.zoho.desk.platform.sdk.v2.ui.component.imageView.ImageComponentView
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentBinder
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentListener
import kotlin.jvm.internal.Ref

class GlideErrorCallback(
    val cancelled: Ref.BooleanRef,
    val glideImageView: ImageComponentView,
    val imageValue: ZPDataItem.ZPImageValue?,
    val item: ZPlatformUIProto.ZPItem, val componentListener: ComponentListener?,
    val zpViewData: ViewDataItem
) : ImageComponentView.ImageViewListener {
    override fun onSuccess() {
        // cancelled is a shared Ref.BooleanRef read when the callback fires, so a cancellation set
        // after the load began still suppresses both branches.
        if (!cancelled.element) {
            ComponentBinder.bind(glideImageView, item, componentListener, "ZPlatformOnImageRendered", zpViewData.dataColor)
            glideImageView.imageViewListener = null
            glideImageView.render()
        }
    }

    override fun onFailed(e: GlideException?) {
        if (!cancelled.element) {
            ImageErrorHandler.handleError(glideImageView, imageValue, item, componentListener, zpViewData)
            glideImageView.imageViewListener = null
            glideImageView.render()
        }
    }

}
