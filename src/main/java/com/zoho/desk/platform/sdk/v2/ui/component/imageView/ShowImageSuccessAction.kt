/*
 * After a successful load on the retrieveFromCache path, reveals the image through showLoadedImage
 * and reapplies the view's current scaleType.
 */
package com.zoho.desk.platform.sdk.v2.ui.component.imageView

/**
 *  A success callback with show loaded.
 */
internal class ShowImageSuccessAction(
    private val view: ImageComponentView, private val imageView: RadiusImageView
) : () -> Unit {
    override fun invoke() {
        ImageComponentView.showLoadedImage(view, imageView)
        view.imageView?.scaleType = view.scaleType
    }
}
