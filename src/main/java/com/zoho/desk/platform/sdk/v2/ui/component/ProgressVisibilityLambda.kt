/*
 * Maps a Boolean to the progress bar's visibility: true shows it, and false sets GONE.
 */
package com.zoho.desk.platform.sdk.v2.ui.component

import android.view.View
import android.widget.ProgressBar

class ProgressVisibilityLambda(val component: ProgressBar) : Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        component.visibility = if (p1) View.VISIBLE else View.GONE

    }
}
