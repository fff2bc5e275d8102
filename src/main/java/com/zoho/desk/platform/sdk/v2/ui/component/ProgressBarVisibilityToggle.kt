/*
 * Shows or hides a ProgressBar; false gives GONE, so the bar is hidden and takes no layout space.
 */
package com.zoho.desk.platform.sdk.v2.ui.component

import android.view.View
import android.widget.ProgressBar

internal class ProgressBarVisibilityToggle(private val progressBar: ProgressBar) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        progressBar.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
