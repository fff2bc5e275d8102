/*
 * Shows or hides a Button; hiding uses GONE, so the button also gives up its layout space.
 */
package com.zoho.desk.platform.sdk.v2.ui.component

import android.view.View
import android.widget.Button

internal class ButtonVisibilityToggle(private val button: Button) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        button.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
