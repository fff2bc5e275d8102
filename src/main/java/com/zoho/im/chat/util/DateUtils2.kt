/*
 * Creates and compares UTC timestamps with millisecond precision. All of them use the fixed
 * pattern yyyy-MM-dd'T'HH:mm:ss.SSS'Z' with a US locale.
 */
package com.zoho.im.chat.util

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateUtils2 {

    fun currentUtcTimestamp(): String {
        val utcTimeStamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            this.timeZone = TimeZone.getTimeZone("UTC")
        }.format(Calendar.getInstance(TimeZone.getTimeZone("UTC")).time)
        return utcTimeStamp
    }

    fun getLaterTimestamp(dateString1: String, dateString2: String): String {
        // This formatter keeps the default time zone and treats 'Z' as literal text, but parsing
        // and formatting use the same zone, so the later input comes back in the same form.
        val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)

        // parse throws ParseException for text that does not match the pattern, rather than
        // returning null.
        var date1: Date = dateFormat.parse(dateString1) ?: Date()
        val date2: Date = dateFormat.parse(dateString2) ?: Date()
        val calendar = Calendar.getInstance()
        val resultDate = when {
            // date1 is later than date2
            date1.after(date2) -> date1
            // date2 is later than date1
            date2.after(date1) -> date2
            // The dates are equal, so increment by 1 millisecond
            else -> {
                // Adding 1 ms makes the result strictly later than both inputs: two values ending
                // in 00.500Z give one ending in 00.501Z.
                calendar.time = date1
                calendar.add(Calendar.MILLISECOND, 1)
                calendar.time
            }
        }
        return dateFormat.format(resultDate)
    }
}
