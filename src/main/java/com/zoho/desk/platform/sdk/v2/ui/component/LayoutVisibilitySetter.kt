/*
 * Shows a LinearLayout when the value is true and sets it GONE otherwise, freeing its layout
 * space.
 */
package com.zoho.desk.platform.sdk.v2.ui.component

import android.view.View
import android.widget.LinearLayout

internal class LayoutVisibilitySetter(private val layout: LinearLayout) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        layout.visibility = if (value) View.VISIBLE else View.GONE
    }
}
