/*
 * Toggles a LinearLayout between VISIBLE and GONE, mapping true and false exactly as the layout
 * visibility setter does.
 */
package com.zoho.desk.platform.sdk.v2.ui.component

import android.view.View
import android.widget.LinearLayout

internal class LayoutVisibilityToggle(private val layout: LinearLayout) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        layout.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
