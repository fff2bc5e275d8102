/*
 * A popup window sized to a given width and to its content's height, which on dismiss first plays
 * a closing animation chosen by layout direction and only then closes. The dismissing flag makes
 * further dismiss calls during that animation do nothing, so the closing animation cannot be
 * started twice.
 */
package com.zoho.im.chat

import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.PopupWindow

class AnimatedPopupWindow(
    contentView: View,
    width: Int
) : PopupWindow(contentView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true) {

    var dismissing = false

    // Plays the closing animation and only then really dismisses the popup
    override fun dismiss() {
        if (!dismissing) {
            dismissing = true
            val anim: Animation
            anim = if (contentView.context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL)
                AnimationUtils.loadAnimation(contentView.context, R.anim.popup_animation_rtl_closing)
            else
                AnimationUtils.loadAnimation(contentView.context, R.anim.popup_animation_ltr_closing)

            contentView.startAnimation(anim)
            anim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(arg0: Animation?) {}
                override fun onAnimationRepeat(arg0: Animation?) {}
                override fun onAnimationEnd(arg0: Animation?) {
                    // This calls PopupWindow's own dismiss; calling dismiss() here would re-enter
                    // this override and start the animation again.
                    super@AnimatedPopupWindow.dismiss()
                    // The flag is cleared after the real dismiss, so the same popup can be shown
                    // and dismissed again later.
                    dismissing = false
                }
            })
        }
    }
}
