/*
 * Extensions that close an AnimatedPopupWindow through its animated dismiss, and show it anchored
 * to the bottom, raised by the input box height plus the navigation bar height.
 */
package com.zoho.im.chat

import android.view.Gravity
import android.view.View
import com.zoho.im.chat.util.ChatHelper

fun AnimatedPopupWindow.dismissPopup() {
    dismiss()
}

fun AnimatedPopupWindow.showAboveView(view: View) {
    val inputBarHeight = view.context.resources.getDimensionPixelSize(R.dimen.input_box_height)
    this.showAtLocation(
        view,
        Gravity.BOTTOM, 0,
        inputBarHeight + ChatHelper.getNavigationBarHeight(view.context)
    )
}
