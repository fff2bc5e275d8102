/*
 * Handles a failed load from the retention path by showing the placeholder on the given image
 * view, then passing the exception to the view's listener.
 */
package com.zoho.desk.platform.sdk.v2.ui.component.imageView

import com.bumptech.glide.load.engine.GlideException

/**
 *  A failure callback with show placeholder.
 */
internal class LoadImageFailureAction(
    private val view: ImageComponentView, private val imageView: RadiusImageView
) : (GlideException?, Boolean) -> Unit {
    override fun invoke(e: GlideException?, isFirstResource: Boolean) {
        view.showPlaceholder(imageView)
        view.imageViewListener?.onFailed(e)
    }
}
