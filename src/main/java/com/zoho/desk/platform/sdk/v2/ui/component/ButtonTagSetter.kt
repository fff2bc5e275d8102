/*
 * Stores a ComponentListener as the Button's view tag, replacing whatever tag was set before, so
 * later code can read it back.
 */
package com.zoho.desk.platform.sdk.v2.ui.component

import android.widget.Button
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentListener

internal class ButtonTagSetter(private val button: Button) : (ComponentListener) -> Unit {
    override fun invoke(tag: ComponentListener) {
        button.tag = tag
    }
}
