package com.zoho.desk.conversation.chat.holder.columnholder

import java.math.RoundingMode
import java.text.NumberFormat

/**
 * Formats a number as a whole-number string without comma grouping.
 */
object IntegerFormatter : (Any?) -> String {

    override fun invoke(value: Any?): String{
        // A null or non-Number argument throws.
        val number = value as Number
        val integerFormat : NumberFormat = NumberFormat.getIntegerInstance().apply {
            maximumFractionDigits = 0
            // Ties round to even: 2.5 gives "2", 3.5 gives "4".
            roundingMode = RoundingMode.HALF_EVEN
        }
        // The Number is formatted as given, so whole numbers keep their full precision.
        // Only commas are stripped: 1234567 becomes "1234567", but other locales' grouping
        // characters stay.
        return integerFormat.format(number).replace(",","",false)
    }
}
