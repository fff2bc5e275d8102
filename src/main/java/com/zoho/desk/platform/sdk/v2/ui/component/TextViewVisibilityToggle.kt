/*
 * Shows or hides a TextView; false maps to GONE, so the view leaves no gap in the layout.
 */
package com.zoho.desk.platform.sdk.v2.ui.component

import android.view.View
import android.widget.TextView

internal class TextViewVisibilityToggle(private val view: TextView) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
