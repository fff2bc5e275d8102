/*
 * Stores a ComponentListener in a LinearLayout's tag, overwriting any earlier tag, so the layout
 * carries its listener with it.
 */
package com.zoho.desk.platform.sdk.v2.ui.component

import android.widget.LinearLayout
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentListener

internal class LayoutTagSetter(private val layout: LinearLayout) : (ComponentListener) -> Unit {
    override fun invoke(tag: ComponentListener) {
        layout.tag = tag
    }
}
