package com.zoho.desk.platform.sdk.ui.classic.customviews

import android.content.Context
import android.os.Bundle
import android.widget.ScrollView

/** Stand-in: a scroll view that keeps its scroll position in bundle under stateKey. */
class ScrollStateView(context: Context, private val bundle: Bundle?, private val stateKey: String) :
    ScrollView(context), ClassicCustomView {

    fun restoreState() {
        bundle?.getInt(stateKey)?.let { y -> post { scrollTo(0, y) } }
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        bundle?.putInt(stateKey, t)
    }
}
