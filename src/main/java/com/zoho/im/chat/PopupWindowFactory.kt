/*
 * Builds an AnimatedPopupWindow for a fragment. It attaches an opening animation that matches the
 * layout direction to the view, makes the view visible, and sizes the popup to the display width
 * minus 10 dp on each side. The popup is focusable, closes on outside touches and pans for the
 * soft keyboard.
 */
package com.zoho.im.chat

import android.graphics.Point
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.PopupWindow
import androidx.fragment.app.Fragment
import com.zoho.desk.conversation.util.ZDUIUtil

object PopupWindowFactory {
    fun createPopup(
        fragment: Fragment,
        inflatedView: View
    ): AnimatedPopupWindow {
        val display = fragment.requireActivity().windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)

        val anim: Animation = if (fragment.requireContext().resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL)
            AnimationUtils.loadAnimation(fragment.requireContext(), R.anim.popup_animation_rtl)
        else
            AnimationUtils.loadAnimation(fragment.requireContext(), R.anim.popup_animation_ltr)


        inflatedView.animation = anim
        inflatedView.visibility = View.VISIBLE

        // For example, if 10 dp converts to 30 px, a 1080 px wide display gives 1080 − 60 = 1020
        // px.
        val width = size.x - ZDUIUtil.convertDpToPxInt(10f, fragment.requireContext()) * 2
        return AnimatedPopupWindow(inflatedView, width).apply {
            isFocusable = true
            isOutsideTouchable = true
            softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
            inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
        }
    }



}
