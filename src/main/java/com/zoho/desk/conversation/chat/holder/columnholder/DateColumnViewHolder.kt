/*
 * Binds a date input field in a chat card and reports every shown or picked date to the chat
 * action listener. Either bind method stores the model, layout and saved value, then runs
 * updateDateText. That method either shows and dispatches a default date or loads the saved value
 * into the shared calendar. Only bind also styles the field and builds the picker dialog from that
 * calendar, so it must run before the field can open a picker.
 */
package com.zoho.desk.conversation.chat.holder.columnholder

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.chat.NewChatModel
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.desk.conversation.chat.util.BubbleDrawables
import com.zoho.desk.conversation.chat.util.DateInputActions
import com.zoho.desk.conversation.pojo.ChatLayout
import com.zoho.desk.conversation.pojo.Layout
import com.zoho.desk.conversation.util.ZDDateUtil
import com.zoho.desk.conversation.util.ZDUIUtil
import com.zoho.desk.ui.datetimepicker.date.ZDDatePickerDialog
import com.zoho.gc.gc_base.ZDThemeUtil
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale

class DateColumnViewHolder(view: View, private val actionListener: ZDChatActionsInterface) : RecyclerView.ViewHolder(view) {

    /**
     * Shared by the picker dialog, onDateSet and applyDateToCalendar, so the saved or picked date
     * carries over between them.
     */
    private val calendar = Calendar.getInstance()
    private val dateView = itemView.findViewById<TextView>(R.id.date)
    lateinit var messageModel: NewChatModel
    lateinit var chatLayout: ChatLayout
    lateinit var layoutDetail: Layout

    /**
     * A lighter rebind that only refreshes the text and enabled state. It keeps the picker and
     * click listener set up by an earlier bind.
     */
    fun bindWithDate(messageModel: NewChatModel, layoutDetail: Layout, chatLayout: ChatLayout) {
        this.messageModel = messageModel
        this.chatLayout = chatLayout
        this.layoutDetail = layoutDetail
        updateDateText(this.layoutDetail)
    }

    fun bind(messageModel: NewChatModel, layoutDetail: Layout, chatLayout: ChatLayout) {
        this.messageModel = messageModel
        this.chatLayout = chatLayout
        this.layoutDetail = layoutDetail

        dateView.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY))

        BubbleDrawables.setSelectableStrokeBackground(
            ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TERTIARY_BACKGROUND),
            ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TERTIARY_BACKGROUND),
            ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TERTIARY_BACKGROUND),
            dateView
        )

        dateView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.zd_ic_date, 0, 0, 0)
        ZDUIUtil.setTextViewDrawableColor(dateView, ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.HINT))

        updateDateText(this.layoutDetail)
        setupDatePicker(this.layoutDetail)
    }

    private fun onDateSet(
        displayFormat: String,
        layoutDetail: Layout,
        zdDatePickerDialog: ZDDatePickerDialog,
        year: Int,
        monthOfYear: Int,
        dayOfMonth: Int
    ) {
        // Calendar months are zero-based, like monthOfYear, so the value goes in unchanged.
        calendar.set(year, monthOfYear, dayOfMonth)

        // For display the month is made one-based and zero-padded: monthOfYear 2 gives "03", and
        // dayOfMonth 5 gives "05".
        val monthStr = String.format(Locale.US, "%02d", monthOfYear + 1)
        val dayStr = String.format(Locale.US, "%02d", dayOfMonth)
        // Plain text replacement handles only the exact tokens "yyyy", "MM" and "dd", so
        // "dd/MM/yyyy" works and other tokens pass through as literal text.
        val text = displayFormat
            .replace("yyyy", year.toString())
            .replace("MM", monthStr)
            .replace("dd", dayStr)

        dateView.text = text
        // The same text that is shown is sent to the listener as the user's date input.
        DateInputActions.dispatchDateInput(actionListener, messageModel, layoutDetail, text,)
    }

    private fun showDialogIfHidden(datePickerDialog: ZDDatePickerDialog, it: View) {
        // Repeated taps while the dialog is open would otherwise show it a second time.
        if (!datePickerDialog.isShowing) datePickerDialog.show()
    }

    private fun setupDatePicker(layoutDetail: Layout) {
        // content must be valid JSON, or the JSONObject constructor throws.
        val content = JSONObject(layoutDetail.content)
        val displayFormat = content.optString("displayFormat", "dd/MM/yyyy")
        val callBack = ZDDatePickerDialog.DatePickerListener { zdDatePickerDialog, year, monthOfYear, dayOfMonth ->
            onDateSet(displayFormat, layoutDetail, zdDatePickerDialog, year, monthOfYear, dayOfMonth)
        }
        // A new dialog is built on each bind and captured by the click listener, so it starts from
        // the calendar as it stands at bind time.
        val datePickerDialog = ZDDateUtil.getDatePickerDialog(dateView.context, calendar, callBack)
        dateView.setOnClickListener { showDialogIfHidden(datePickerDialog, it) }
    }

    private fun updateDateText(layoutDetail: Layout){
        val content = JSONObject(layoutDetail.content)
        // The sender is read but does not affect clickability
        messageModel.message.chat
        // The same flag sets both properties, so a non-clickable message shows a disabled field
        // that ignores taps.
        val isClickable = messageModel.isClickable
        dateView.isEnabled = isClickable
        dateView.isClickable = isClickable

        // With no saved value, the default date from ZDDateUtil is shown and dispatched right
        // away, so the listener gets a value even if the user never opens the picker.
        if (chatLayout.value.isEmpty()) {
            val displayFormat = content.optString("displayFormat", "dd/MM/yyyy")
            val formattedDate = ZDDateUtil.getFormattedDate(displayFormat)
            dateView.text = formattedDate
            DateInputActions.dispatchDateInput(actionListener, messageModel, layoutDetail, formattedDate)
        }else{
            dateView.text = chatLayout.value
            val displayFormat = content.optString("displayFormat", "dd/MM/yyyy")
            // A saved value is shown as stored and parsed back into the calendar, so the picker
            // opens on it; nothing is dispatched in this case.
            DateInputActions.applyDateToCalendar(calendar, displayFormat, chatLayout.value)
        }
    }

}
