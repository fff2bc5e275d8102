/*
 * Wraps ComponentBinder.bind as a nullable-String callback, passing the captured layout, item,
 * listener and view data through unchanged on every call.
 */
package com.zoho.desk.platform.sdk.v2.ui.component

import androidx.constraintlayout.widget.ConstraintLayout
import com.zoho.desk.platform.proto.ZPlatformUIProto
import com.zoho.desk.platform.sdk.data.ViewDataItem
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentBinder
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentListener

// Rebinds the constraint layout when a string value changes.
class ConstraintBindStringLambda(
        val getResultView: ConstraintLayout?,
        val item: ZPlatformUIProto.ZPItem?, val componentListener: ComponentListener?,
        val zpViewData: ViewDataItem?
) : Function1<String?, Unit> {

    override fun invoke(p1: String?) {
         // The received string p1 is never read, so null, empty and other strings all trigger the
         // same rebind.
         ComponentBinder.bind(getResultView, item, componentListener, zpViewData)
    }
}
