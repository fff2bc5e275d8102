/*
 * Maps a Boolean to the image view's visibility: true shows it, and false sets GONE.
 */
package com.zoho.desk.platform.sdk.v2.ui.component

import android.view.View
import android.widget.ImageView

class ImageVisibilityLambda(val getImageView: ImageView) : Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        getImageView.visibility = if (p1) View.VISIBLE else View.GONE
    }
}
