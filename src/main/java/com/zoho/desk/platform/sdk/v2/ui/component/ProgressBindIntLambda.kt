/*
 * Wraps ComponentBinder.bind as a nullable-Int callback for a ProgressBar, passing the captured
 * bar, item, listener and view data on every call.
 */
package com.zoho.desk.platform.sdk.v2.ui.component

import android.widget.ProgressBar
import com.zoho.desk.platform.proto.ZPlatformUIProto
import com.zoho.desk.platform.sdk.data.ViewDataItem
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentBinder
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentListener

// Rebinds the progress bar when an int value changes.
class ProgressBindIntLambda(
    val component: ProgressBar,
    val item: ZPlatformUIProto.ZPItem?, val componentListener: ComponentListener?,
    val zpViewData: ViewDataItem?
) : Function1<Int?, Unit> {
    override fun invoke(p1: Int?) {
        // p1 is unused. Unlike the image and layout wrappers, this call passes an extra true
        // argument.
        ComponentBinder.bind(component, item, componentListener, zpViewData, true)

    }
}
