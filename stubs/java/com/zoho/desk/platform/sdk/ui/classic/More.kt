package com.zoho.desk.platform.sdk.ui.classic.screens

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import com.zoho.desk.platform.sdk.ui.classic.customviews.ScrollStateView

/* Stand-ins for the renderer's classic-screen helpers that no file of the first commit holds. */

/** The first text field of this view. */
fun View.findEditText(): EditText? = when (this) {
    is EditText -> this
    is ViewGroup -> (0 until childCount).asSequence().mapNotNull { getChildAt(it).findEditText() }.firstOrNull()
    else -> null
}

/** Makes the frame a list row or the loading row is drawn in. */
object ClassicViewFactory {
    fun create(context: Context): ViewGroup = FrameLayout(context).apply {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}

object ClassicScreenHelper {
    /** A scroll view goes back to its saved position. */
    fun register(view: ScrollStateView) = view.restoreState()
}
