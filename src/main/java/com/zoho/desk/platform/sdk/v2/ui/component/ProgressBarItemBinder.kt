/*
 * Adapts a String callback into a full rebind of a ProgressBar: each call hands the bar, UI item,
 * listener and view data to ComponentBinder.bind along with a trailing false argument.
 */
package com.zoho.desk.platform.sdk.v2.ui.component

import android.widget.ProgressBar
import com.zoho.desk.platform.proto.ZPlatformUIProto
import com.zoho.desk.platform.sdk.data.ViewDataItem
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentBinder
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentListener

internal class ProgressBarItemBinder(
    private val progressBar: ProgressBar,
    private val item: ZPlatformUIProto.ZPItem,
    private val tag: ComponentListener,
    private val data: ViewDataItem
) : (String) -> Unit {
    override fun invoke(progressColor: String) {
        ComponentBinder.bind(progressBar, item, tag, data, false)
    }
}
