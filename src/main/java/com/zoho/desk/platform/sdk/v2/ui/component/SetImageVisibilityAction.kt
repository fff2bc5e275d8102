/*
 * Maps a Boolean to an image component's visibility: true makes it VISIBLE, and false makes it
 * GONE, which drops it from layout.
 */
package com.zoho.desk.platform.sdk.v2.ui.component

import android.view.View
import com.zoho.desk.platform.sdk.v2.ui.component.imageView.ImageComponentView

internal class SetImageVisibilityAction(private val imageView: ImageComponentView):(Boolean) ->Unit {
    override fun invoke(p1: Boolean) {
        imageView.visibility = if (p1) View.VISIBLE else View.GONE
    }
}
