package com.zoho.desk.filechooser.util

import android.content.res.ColorStateList

/** Stand-in: tint helpers of the file chooser. */
object ZDUIUtil {
    @JvmStatic
    fun getTintColorList(color: Int): ColorStateList = ColorStateList.valueOf(color)
}
