/*
 * Inflates the skip and submit buttons of a message layout into a parent row once, using the
 * layout id as the view tag. Rebinding the same row then finds and returns the existing button
 * instead of adding another.
 */
package com.zoho.desk.conversation.chat.holder.view

import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import com.google.android.material.button.MaterialButton
import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.pojo.Layout
import com.zoho.gc.gc_base.ZDThemeUtil

/** The helpers of this file, called as ButtonFactory.fn(). */
internal object ButtonFactory {
internal fun createSkipButton(layoutInflater: LayoutInflater, layoutDetail: Layout, parent: LinearLayout) : MaterialButton {
    var btn = parent.findViewWithTag<MaterialButton>(layoutDetail.id)
    if (btn == null) {
        btn = layoutInflater.inflate(R.layout.zd_skip_button, parent, false) as MaterialButton
        btn.tag = layoutDetail.id
        // A parent holding exactly one child gets the skip button after it, at index 1. An empty
        // parent, or one with two or more children, gets it at the front.
        if (parent.childCount == 1){
            parent.addView(btn, 1)
        }else{
            parent.addView(btn, 0)
        }
    }
    return btn
}

internal fun createSubmitButton(layoutInflater: LayoutInflater, layoutDetail: Layout, parent: LinearLayout) : Button {
    var btn = parent.findViewWithTag<Button>(layoutDetail.id)
    if (btn == null) {
        btn = layoutInflater.inflate(R.layout.zd_submit_button, parent, false) as Button
        btn.isEnabled = true
        btn.isClickable = true
        btn.tag = layoutDetail.id
        btn.setBackgroundColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.FORM_FIELD_BORDER))
        btn.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.HINT))
        parent.addView(btn, 0)
    }
    return btn
}
}
