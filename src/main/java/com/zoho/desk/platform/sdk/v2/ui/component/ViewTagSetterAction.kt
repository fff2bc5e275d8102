/*
 * Assigns the given ComponentListener to any Android View's tag property, replacing whatever tag
 * it held.
 */
package com.zoho.desk.platform.sdk.v2.ui.component

import android.view.View
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentListener

internal class ViewTagSetterAction(private val view: View):(ComponentListener) ->Unit {
    override fun invoke(p1: ComponentListener) {
        view.tag = p1
    }
}
