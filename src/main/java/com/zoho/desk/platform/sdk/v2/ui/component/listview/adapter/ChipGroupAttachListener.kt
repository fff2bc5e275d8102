/*
 * Waits for the target view to attach to a window, then unregisters itself before calling the
 * binder's populate, so each listener triggers population at most once.
 */
package com.zoho.desk.platform.sdk.v2.ui.component.listview.adapter

import android.view.View

class ChipGroupAttachListener(
    private val target: View,
    private val binder: ChipGroupBinder
) : View.OnAttachStateChangeListener {

    override fun onViewAttachedToWindow(v: View) {
        target.removeOnAttachStateChangeListener(this)
        binder.populate()
    }

    override fun onViewDetachedFromWindow(v: View) = Unit
}
