package com.zoho.desk.conversation.chat.util

import com.zoho.desk.conversation.chat.NewChatModel
import com.zoho.desk.conversation.chat.ZDChatAction
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.desk.conversation.pojo.Layout
import java.util.Calendar

/**
 * Handles date input dispatch and date value application.
 */
object DateInputActions {

    /**
     * Dispatch date input action
     * @param actionListener The action listener to receive dispatched actions
     * @param messageModel The message model containing session information
     * @param layoutDetail The layout detail with layout ID
     * @param date The date value to submit
     */
    @JvmStatic
    fun dispatchDateInput(
        actionListener: ZDChatActionsInterface,
        messageModel: NewChatModel,
        layoutDetail: Layout,
        date: String
    ) {
        // The date goes out as a plain UserInput, with the string passed through unchanged as the
        // value.
        actionListener.onAction(
            ZDChatAction.UserInput(
                messageModel.message.chat.sessionId,
                messageModel.message.chat.messageId,
                layoutDetail.id,
                date
            )
        )
    }

    /**
     * Apply date value to calendar
     * @param calendar The calendar to update
     * @param displayFormat The date format with "/" separated parts (e.g., "MM/dd/yyyy")
     * @param displayValue The date value written in that format
     */
    @JvmStatic
    fun applyDateToCalendar(
        calendar: Calendar,
        displayFormat: String,
        displayValue: String
    ) {
        // The positions of the tokens in the format pick the matching parts of the value. For
        // example, "dd/MM/yyyy" gives year index 2, month index 1 and day index 0.
        val localDateFormatArray = displayFormat.split("/")
        val year = localDateFormatArray.indexOf("yyyy")
        val month = localDateFormatArray.indexOf("MM")
        // A token missing from the format gives -1, and the lookup below throws. A non-numeric
        // part throws NumberFormatException.
        val day = localDateFormatArray.indexOf("dd")

        val valueDateFormatArray = displayValue.split("/")
        // Calendar months are zero-based, hence the minus one. The time fields are left unchanged.
        calendar.set(
            Integer.parseInt(valueDateFormatArray[year]),
            Integer.parseInt(valueDateFormatArray[month]) - 1,
            Integer.parseInt(valueDateFormatArray[day])
        )
    }
}
