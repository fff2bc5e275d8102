/*
 * Stores the given ComponentListener as the tag of an image component view through setTag,
 * replacing any earlier tag on each call.
 */
package com.zoho.desk.platform.sdk.v2.ui.component

import com.zoho.desk.platform.sdk.v2.ui.component.imageView.ImageComponentView
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentListener

internal class SetImageViewTagAction(private val imageView: ImageComponentView):(ComponentListener) ->Unit {
    override fun invoke(p1: ComponentListener) {
        imageView.setTag(p1)
    }
}
