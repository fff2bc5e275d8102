/*
 * Handles the first image load attempt. Success binds the component with ZPlatformOnImageRendered
 * and renders. Failure turns off cache retrieval, installs the GlideErrorCallback for a second
 * attempt and renders again. The retry uses the GlideUrl when one was given, and otherwise the
 * plain photo URL string.
 */
package com.zoho.desk.platform.sdk.v2.ui.component

import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.model.GlideUrl
import com.zoho.desk.platform.proto.ZPlatformUIProto
import com.zoho.desk.platform.sdk.data.ViewDataItem
import com.zoho.desk.platform.sdk.v2.ui.component.imageView.ImageComponentView
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentBinder
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentListener
import kotlin.jvm.internal.Ref

// On failure, reloads the image without the cache, using the error callback for the retry.
class GlideLoadCallback(
    val glideImageView: ImageComponentView,
    val cancelled: Ref.BooleanRef,
    val glideErrorCallback: GlideErrorCallback,
    val url: GlideUrl?,
    val photoUrl: String,
    val item: ZPlatformUIProto.ZPItem, val componentListener: ComponentListener?,
    val zpViewData: ViewDataItem
) : ImageComponentView.ImageViewListener {
    override fun onFailed(e: GlideException?) {
        glideImageView.retrieveFromCache = false
        glideImageView.imageViewListener = null
        if (!cancelled.element) {
            // Installing the error callback means the outcome of the retry below is reported
            // through GlideErrorCallback rather than this class.
            glideImageView.setImageViewListener(glideErrorCallback)
        }
        url?.let {
            glideImageView.glideUrl = it
            glideImageView.render()
        } ?: kotlin.run {
            glideImageView.photoUrl = photoUrl
            glideImageView.render()
        }
    }

    override fun onSuccess() {
        // The listener is cleared even when cancelled, unlike the binding and render below.
        glideImageView.imageViewListener = null
        if (!cancelled.element) {
            ComponentBinder.bind(glideImageView, item, componentListener, "ZPlatformOnImageRendered", zpViewData.dataColor)
            glideImageView.render()
        }

    }
}
