/*
 * Stores a ComponentListener in a TextView's tag, replacing any earlier tag, so the view carries
 * its listener for later lookup.
 */
package com.zoho.desk.platform.sdk.v2.ui.component

import android.widget.TextView
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentListener

internal class TextViewTagSetter(private val view: TextView) : (ComponentListener) -> Unit {
    override fun invoke(componentListener: ComponentListener) {
        view.tag = componentListener
    }
}
