/*
 * Applies a numeric maximum width to a Button, truncating toward zero, so 120.7 becomes 120.
 */
package com.zoho.desk.platform.sdk.v2.ui.component

import android.widget.Button

internal class ButtonMaxWidthSetter(private val button: Button) : (Number) -> Unit {
    override fun invoke(width: Number) {
        button.maxWidth = width.toInt()
    }
}
