package com.zoho.desk.platform.sdk.ui.util

import android.content.Context
import android.util.TypedValue
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.fragment.app.FragmentManager
import com.zoho.desk.platform.sdk.ui.fragments.PlatformFragmentFactory

/* Stand-ins for the renderer's small helpers that no file of the first commit holds. */

object BooleanUtil {
    fun orFalse(value: Boolean?): Boolean = value ?: false

    fun dpToPx(dp: Int, context: Context): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()

    /** Every renderer fragment of the manager and of their child managers. */
    fun getAllFragments(fragmentManager: FragmentManager): List<PlatformFragmentFactory> =
        fragmentManager.fragments.filterIsInstance<PlatformFragmentFactory>().flatMap {
            listOf(it) + getAllFragments(it.childFragmentManager)
        }

    /** The innermost visible renderer fragment. */
    fun findTopFragment(fragmentManager: FragmentManager): PlatformFragmentFactory? {
        val top = fragmentManager.fragments.lastOrNull { it is PlatformFragmentFactory && it.isVisible } as? PlatformFragmentFactory
        return top?.let { findTopFragment(it.childFragmentManager) ?: it }
    }
}

fun Boolean?.orFalse(): Boolean = this ?: false

fun Int?.orZero(): Int = this ?: 0

fun Int?.or0(): Int = this ?: 0

/** A size of the definitions; 0 (unset) gives null. */
fun Float.normalize(): Int? = takeIf { it > 0f }?.toInt()

fun <T> List<T>.anyMatch(predicate: (T) -> Boolean): Boolean = any(predicate)

fun EditText.showKeyboard() {
    requestFocus()
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
        ?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}
