/*
 * Stores each received ComponentListener as the progress bar's view tag, replacing any previous
 * tag.
 */
package com.zoho.desk.platform.sdk.v2.ui.component

import android.widget.ProgressBar
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentListener

class ProgressTagLambda(val component: ProgressBar) : Function1<ComponentListener, Unit> {
    override fun invoke(p1: ComponentListener) {
        component.tag = p1

    }
}
