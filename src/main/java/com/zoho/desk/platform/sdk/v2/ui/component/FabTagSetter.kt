/*
 * Stores a ComponentListener as the tag of a FloatingActionButton, replacing any earlier tag, the
 * same way the Button tag setter does for plain buttons.
 */
package com.zoho.desk.platform.sdk.v2.ui.component

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentListener

internal class FabTagSetter(private val button: FloatingActionButton) : (ComponentListener) -> Unit {
    override fun invoke(tag: ComponentListener) {
        button.tag = tag
    }
}
