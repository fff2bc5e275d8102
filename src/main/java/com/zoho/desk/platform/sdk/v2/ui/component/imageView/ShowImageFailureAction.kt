/*
 * Handles a failed load from the retrieveFromCache path: the placeholder is redrawn only when
 * showStaticPlaceholder is off, while the listener's onFailed is called either way.
 */
package com.zoho.desk.platform.sdk.v2.ui.component.imageView

import com.bumptech.glide.load.engine.GlideException

/**
 *  A failure callback with show placeholder.
 */
internal class ShowImageFailureAction(
    private val view: ImageComponentView, private val imageView: RadiusImageView
) : (GlideException?, Boolean) -> Unit {
    override fun invoke(e: GlideException?, isFirstResource: Boolean) {
        if (!view.showStaticPlaceholder) {
            view.showPlaceholder(imageView)
        }
        view.imageViewListener?.onFailed(e)
    }
}
