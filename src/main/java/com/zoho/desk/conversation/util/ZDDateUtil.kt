/*
 * Formats the current date and time, converts time strings between formats, and builds date, time
 * and alert dialogs. The converters return an empty string when the input does not parse rather
 * than throwing ParseException. The picker builders seed the dialog with the given Calendar's
 * fields and colour it from ZDThemeUtil theme colours. Each picker builder needs a non-null
 * context because of the !! on ctx.
 */
package com.zoho.desk.conversation.util

import android.app.AlertDialog
import android.content.Context
import com.zoho.desk.ui.datetimepicker.date.ZDDatePickerDialog
import com.zoho.desk.ui.datetimepicker.time.TimePickerDialog
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object ZDDateUtil {

    fun getFormattedDate(format : String) : String {
        // Applies the Android DateFormat pattern to the current moment in the device's default
        // time zone.
        return android.text.format.DateFormat.format(format, Date().time).toString()
    }

    fun getCurrentDate() = getFormattedDate("dd/MM/yyyy")

    /**
     * Uppercasing makes the AM/PM marker capitalised, as in 02:05 PM.
     */
    fun getCurrentTime() = getFormattedDate("hh:mm a").uppercase()

    fun convertTimeString(time : String?) : String {

        // Reads a 24-hour time such as 14:30 and returns it in 12-hour form with an uppercase
        // AM/PM marker.
        val twentyFourTimeString : DateFormat = SimpleDateFormat("HH:mm", getDefaultLocale())
        var date : Date? = null
        try {
            // A ParseException is swallowed, so unparseable text falls through to the empty-string
            // return.
            date = twentyFourTimeString.parse(time)
        } catch (ex : ParseException) {

        }

        if (date == null) return ""


        val calendar = Calendar.getInstance()
        calendar.time = date
        return android.text.format.DateFormat.format("hh:mm aa", calendar).toString().uppercase()
    }

    fun getDefaultLocale() = Locale.getDefault()

    fun convertMillisToString(time: String?, defaultFormat : String?) : String {

        // The trailing Z is matched as a literal character, so the zone is set to GMT by hand to
        // read the timestamp as UTC.
        val isoTimestampFormat : DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        isoTimestampFormat.timeZone = TimeZone.getTimeZone("GMT")
        var date : Date? = null
        try {
            date = isoTimestampFormat.parse(time)
        } catch (ex : ParseException) {

        }
        if (date == null) return ""

        // The parsed instant is rendered in the device's default zone using the caller's pattern.
        return android.text.format.DateFormat.format(defaultFormat, date.time).toString()

    }

    fun getTimePickerDialog(ctx: Context?,
                            calendar: Calendar,
                            timeSetListener: TimePickerDialog.OnTimeSetListener) : TimePickerDialog {
        // HOUR_OF_DAY gives the hour on the 0 to 23 scale.
        val hour = calendar[Calendar.HOUR_OF_DAY]
        val minute = calendar[Calendar.MINUTE]
        val tpd = TimePickerDialog(
            ctx!!, timeSetListener, hour, minute, false
        )
        // Each setter returns the dialog, which lets the theme colours be chained.
        tpd.setAccentColor(com.zoho.gc.gc_base.ZDThemeUtil.getColor(com.zoho.gc.gc_base.ZDThemeUtil.ZDColorEnum.COLOR_ACCENT))
            .setBackgroundColor(com.zoho.gc.gc_base.ZDThemeUtil.getColor(com.zoho.gc.gc_base.ZDThemeUtil.ZDColorEnum.CONTAINER_COLOR))
            .setCircleViewColor(com.zoho.gc.gc_base.ZDThemeUtil.getColor(com.zoho.gc.gc_base.ZDThemeUtil.ZDColorEnum.LEFT_BUBBLE_COLOR))
            .setPickerTextColor(com.zoho.gc.gc_base.ZDThemeUtil.getColor(com.zoho.gc.gc_base.ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY))
            .setPickerSelectedTextColor(com.zoho.gc.gc_base.ZDThemeUtil.getColor(com.zoho.gc.gc_base.ZDThemeUtil.ZDColorEnum.COLOR_ON_PRIMARY))
        return tpd
    }

    fun getDatePickerDialog(
        ctx: Context?,
        calendar: Calendar,
        dateSetListener: ZDDatePickerDialog.DatePickerListener
    ): ZDDatePickerDialog {
        val year = calendar[Calendar.YEAR]
        val month = calendar[Calendar.MONTH]
        val day = calendar[Calendar.DAY_OF_MONTH]
        val datePickerDialog = ZDDatePickerDialog(ctx!!, dateSetListener, year, month, day)
        datePickerDialog.setAccentColor(com.zoho.gc.gc_base.ZDThemeUtil.getColor(com.zoho.gc.gc_base.ZDThemeUtil.ZDColorEnum.COLOR_ACCENT))
            .setBackgroundColor(com.zoho.gc.gc_base.ZDThemeUtil.getColor(com.zoho.gc.gc_base.ZDThemeUtil.ZDColorEnum.CONTAINER_COLOR))
            .setDateTextColor(com.zoho.gc.gc_base.ZDThemeUtil.getColor(com.zoho.gc.gc_base.ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY))
            .setMonthHeaderColor(com.zoho.gc.gc_base.ZDThemeUtil.getColor(com.zoho.gc.gc_base.ZDThemeUtil.ZDColorEnum.COLOR_ACCENT))
            .setCurrentDateBackgroundColor(com.zoho.gc.gc_base.ZDThemeUtil.getColorWithAlpha(com.zoho.gc.gc_base.ZDThemeUtil.ZDColorEnum.COLOR_ACCENT, 0.2f))
        return datePickerDialog
    }

    fun getAlertDialog(context: Context?): AlertDialog.Builder {
       // A builder is always created but returned only in light mode; dark mode gets a new builder
       // with the device default dark theme.
       val builder = AlertDialog.Builder(context)
       return if (com.zoho.gc.gc_base.ZInternalUtil.currentThemeBuilder.isDarkMode()) {
            AlertDialog.Builder(
                context,
                AlertDialog.THEME_DEVICE_DEFAULT_DARK
            )
        } else {
            builder
        }
    }

}
