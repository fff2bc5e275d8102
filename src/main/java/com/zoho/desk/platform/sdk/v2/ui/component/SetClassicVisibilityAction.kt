/*
 * Shows a classic custom view for true and sets it to GONE for false, so it takes no layout space.
 */
package com.zoho.desk.platform.sdk.v2.ui.component

import android.view.View
import com.zoho.desk.platform.sdk.ui.classic.customviews.ClassicCustomView

internal class SetClassicVisibilityAction(private val view: ClassicCustomView):(Boolean) ->Unit {
    override fun invoke(p1: Boolean) {
        view.visibility = if (p1) View.VISIBLE else View.GONE
    }
}
