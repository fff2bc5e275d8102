package com.zoho.desk.platform.sdk.v2.ui.component

import android.widget.ProgressBar
import com.zoho.desk.platform.binder.core.data.ZPDataItem

// Updates the progress only when the raw value is an Int that differs from the current progress.
class ProgressSyncLambda(val component: ProgressBar) : Function1<ZPDataItem.ZPDataValue?, Unit> {
    override fun invoke(p1: ZPDataItem.ZPDataValue?) {
        // Non-Int or null raw data is ignored, and an equal value skips the redundant progress
        // set.
        p1?.rawData?.let { it as? Int}?.takeIf { component.progress != it }?.let { progress ->
            component.progress =progress
        }
    }
}
