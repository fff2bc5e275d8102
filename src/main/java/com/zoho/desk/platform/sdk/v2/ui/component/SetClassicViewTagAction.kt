/*
 * Stores the given ComponentListener as the tag of a classic custom view through setTag each time
 * it is invoked.
 */
package com.zoho.desk.platform.sdk.v2.ui.component

import com.zoho.desk.platform.sdk.ui.classic.customviews.ClassicCustomView
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentListener

internal class SetClassicViewTagAction(private val view: ClassicCustomView):(ComponentListener) ->Unit {
    override fun invoke(p1: ComponentListener) {
        view.setTag(p1)
    }
}
