/*
 * Checks each EditText edit by building the text as it would read afterwards and lets it through
 * only if it fully matches: optional minus, up to 100 digits, at most decimalDigits decimals (100
 * if null).
 */
package com.zoho.desk.conversation.chat.util

import android.text.InputFilter
import android.text.Spanned
import android.text.TextUtils
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * EditText input filter for decimals.
 */
class DecimalInputFilter(decimalDigits: Int?) : InputFilter {

    @JvmField
    val pattern: Pattern =
        Pattern.compile("-?[0-9]{0,100}+((\\.[0-9]{0,${decimalDigits ?: 100}})?)||(\\.)?")

    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {

        val inputText: String = (StringBuilder(dest).replace(dstart, dend, source.subSequence(start, end)
            .toString())).toString()

        val matcher: Matcher = pattern.matcher(inputText)

        if (matcher.matches()) {
            return null
        }

        // A rejected deletion returns the removed text, which undoes it; a rejected insertion
        // returns "", which drops it.
        return if (TextUtils.isEmpty(source))
            dest.subSequence(dstart, dend)
        else
            ""
    }
}
