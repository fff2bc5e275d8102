/*
 * Base holder for error rows that colors an optional error_message view with the theme's error
 * color and puts a tinted error icon at its left edge.
 */
package com.zoho.desk.conversation.chat.holder

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.util.ZDUIUtil
import com.zoho.gc.gc_base.ZDThemeUtil

open class ErrorMessageHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Nullable because a layout may lack this view, and every later use goes through a safe call.
     */
    val errorMessage: TextView? = itemView.findViewById(R.id.error_message)
    init {
        errorMessage?.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.ERROR_COLOR))
        errorMessage?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.zd_ic_error, 0,0,0)
        errorMessage?.let {
            ZDUIUtil.setTextViewDrawableColor(it, ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.ERROR_COLOR))
        }

    }
}
