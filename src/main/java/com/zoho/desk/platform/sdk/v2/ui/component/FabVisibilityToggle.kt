/*
 * Shows or hides a FloatingActionButton; false maps to GONE rather than INVISIBLE, so the button
 * stops taking layout space.
 */
package com.zoho.desk.platform.sdk.v2.ui.component

import android.view.View
import com.google.android.material.floatingactionbutton.FloatingActionButton

internal class FabVisibilityToggle(private val button: FloatingActionButton) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        button.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
