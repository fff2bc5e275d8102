/*
 * Stores a ComponentListener as a ProgressBar's tag, replacing any earlier tag, so code holding
 * the view can recover its listener.
 */
package com.zoho.desk.platform.sdk.v2.ui.component

import android.widget.ProgressBar
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentListener

internal class ProgressBarTagSetter(private val progressBar: ProgressBar) : (ComponentListener) -> Unit {
    override fun invoke(tag: ComponentListener) {
        progressBar.tag = tag
    }
}
