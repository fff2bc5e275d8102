/*
 * Holds view helpers for the chat screen, chiefly the bottom sheet shown for a failed message.
 * That sheet's delete and resend rows each send a chat action, carrying the message's session and
 * message ids, to the given listener, and then dismiss the sheet. Colors come from the theme
 * utility and labels from the resource utility, both read when the sheet is built. The other
 * helpers build tint lists, hide the keyboard, convert dp, tint a TextView's left drawable and set
 * the status bar.
 */
package com.zoho.desk.conversation.util

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.core.view.WindowInsetsControllerCompat

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.chat.NewChatModel
import com.zoho.desk.conversation.chat.ZDChatAction
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.desk.conversation.pojo.Chat
import com.zoho.desk.conversation.util.ZDResourceUtil.ZDResourceName
import com.zoho.gc.gc_base.ZDThemeUtil
import com.zoho.gc.gc_base.ZDThemeUtil.ZDColorEnum

object ZDUIUtil {

    /**
     * Sends a delete action for the failed message's ids, then dismisses the sheet the tap came
     * from.
     */
    private fun handleDeleteClick(
        messageModel: NewChatModel, actionListener: ZDChatActionsInterface,
        dialog: BottomSheetDialog,
        v: View
    ) {
        actionListener.onAction(ZDChatAction.DeleteFailedMessage(messageModel.message.chat.sessionId,messageModel.message.chat.messageId))
        dialog.dismiss()
    }

    /**
     * Follows the delete path but sends a resubmit action for the same ids.
     */
    private fun handleResendClick(
        messageModel: NewChatModel, actionListener: ZDChatActionsInterface,
        dialog: BottomSheetDialog,
        v: View
    ) {
        actionListener.onAction(ZDChatAction.ReSubmitAction(messageModel.message.chat.sessionId,messageModel.message.chat.messageId))
        dialog.dismiss()
    }

    @JvmStatic
    fun getTintColorList(@ColorInt color: Int): ColorStateList {
        // A single entry keyed on the enabled state, so enabled views take the given color.
        val states = arrayOf(intArrayOf(android.R.attr.state_enabled))
        val colors = intArrayOf(color)
        return ColorStateList(states, colors)
    }

    @JvmStatic
    fun getTintColorList1(@ColorInt color: Int): ColorStateList {
        // Entries are matched in order. An enabled view takes the first color, and a disabled view
        // falls to the second row and shows the theme HINT color.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_enabled),
            intArrayOf(-android.R.attr.state_enabled)
        )
        val colors = intArrayOf(color, ZDThemeUtil.getColor(ZDColorEnum.HINT))
        return ColorStateList(states, colors)
    }

    fun closeKeyBoard(view: View) {
        // Focus is cleared first so the field gives up the cursor. HIDE_NOT_ALWAYS hides the
        // keyboard only if the user did not open it explicitly.
        view.clearFocus()
        val imm: InputMethodManager = view.context
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

    }

    fun convertDpToPxInt(dp: Float, context: Context): Int {
        // The result is truncated toward zero: 10dp at density 2.0 gives 20, and 10.3dp at density
        // 1.5 gives 15.45, which becomes 15.
        return (dp * context.resources.displayMetrics.density).toInt()
    }

    fun openBottomSheet(
        messageModel: NewChatModel, layoutInflater: LayoutInflater,
        container: ViewGroup, showDelete: Boolean, actionListener: ZDChatActionsInterface
    ) {
        // The view is inflated without being attached, so the container only supplies layout
        // params, and its context creates the dialog below.
        val view = layoutInflater.inflate(R.layout.zd_chat_more_action, container, false)
        // The cast expects the layout's root to be a LinearLayout; any other root throws
        // ClassCastException.
        val more_action = view as LinearLayout
        more_action.setBackgroundColor(ZDThemeUtil.getColor(ZDColorEnum.CONTAINER_COLOR))
        val more_action_dialog = BottomSheetDialog(container.context)
        val resend = more_action.findViewById<TextView>(R.id.resend)
        val line = more_action.findViewById<View>(R.id.line)
        line.setBackgroundColor(ZDThemeUtil.getColor(ZDColorEnum.ICON_TINT))
        val msg_fail_text = more_action.findViewById<TextView>(R.id.message_failed)
        msg_fail_text.text = ZDResourceUtil.renderLabel(ZDResourceName.MESSAGE_FAILED)
        val info = more_action.findViewById<TextView>(R.id.message_failed_info)
        info.text = ZDResourceUtil.renderLabel(ZDResourceName.MESSAGE_FAILED_INFO)
        val delete = more_action.findViewById<TextView>(R.id.delete)
        delete.text = ZDResourceUtil.renderLabel(ZDResourceName.DELETE)
        delete.setTextColor(ZDThemeUtil.getColor(ZDColorEnum.ERROR_COLOR))
        // The icon must be set before tinting, because setTextViewDrawableColor reads compound
        // drawable 0, the left one.
        delete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.zd_delete, 0, 0, 0)
        setTextViewDrawableColor(delete, ZDThemeUtil.getColor(ZDColorEnum.ERROR_COLOR))

        // Resend stays visible in every case; only delete is hidden.
        if (!showDelete) {
            delete.visibility = View.GONE
        }
        // Both listeners capture the dialog created above, so a tap on either row dismisses this
        // same sheet.
        delete.setOnClickListener {
            handleDeleteClick(messageModel, actionListener, more_action_dialog, it)
        }
        resend.text = ZDResourceUtil.renderLabel(ZDResourceName.RESEND)
        resend.setOnClickListener {
            handleResendClick(messageModel, actionListener, more_action_dialog, it)
        }
        resend.setTextColor(ZDThemeUtil.getColor(ZDColorEnum.TEXT_COLOR_PRIMARY))
        resend.setCompoundDrawablesWithIntrinsicBounds(R.drawable.zd_resend, 0, 0, 0)
        setTextViewDrawableColor(resend, ZDThemeUtil.getColor(ZDColorEnum.TEXT_COLOR_SECONDARY))
        msg_fail_text.setTextColor(ZDThemeUtil.getColor(ZDColorEnum.TEXT_COLOR_PRIMARY))
        info.setTextColor(ZDThemeUtil.getColor(ZDColorEnum.TEXT_COLOR_PRIMARY))
        more_action_dialog.setContentView(more_action)
        more_action_dialog.show()
    }

    /**
     * Times use a 12-hour clock with an AM/PM marker, for example 03:07 PM.
     */
    fun setDate(date: TextView, chat: Chat) {
        if (chat.status == "IN_PROGRESS") {
            date.text = ZDDateUtil.convertMillisToString(chat.createdTime, "hh:mm a")
        } else {
            date.text = ZDDateUtil.convertMillisToString(chat.createdTime, "hh:mm a")
        }
    }

    /**
     * Sets the bar color, then asks the insets controller for the matching icons: isLight true
     * gives dark icons for a light background.
     */
    fun Activity.setStatusBarColorAndAppearance(
        @ColorInt color: Int,
        isLight: Boolean,
    ) {
        try {
            window.statusBarColor = color
            val windowInsetsController: WindowInsetsControllerCompat =
                WindowInsetsControllerCompat(window,window.decorView)
            windowInsetsController.isAppearanceLightStatusBars  = isLight
        } catch (e: Exception) {
            // If building or using the insets controller throws, only the color is applied and the
            // icon appearance is left unchanged.
            window.statusBarColor = color
        }
    }

    /**
     * Set the color of the text view's left compound drawable
     * @param textView TextView
     * @param color Color
     */
    fun setTextViewDrawableColor(textView: TextView, color: Int) {
        // Entry 0 of compoundDrawables is the left drawable. When none is set, nothing happens.
        val drawable = textView.compoundDrawables[0]
        if (drawable != null) {
            // mutate() gives this drawable its own state, so the filter does not tint other views
            // that share the same drawable resource.
            drawable.mutate()
                .setColorFilter(PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN))
        }
    }

    /** The extension above, called as ZDUIUtil.setStatusBarColorAndAppearance(activity, ...). */
    @JvmName("setStatusBarColorAndAppearanceOf")
    fun setStatusBarColorAndAppearance(activity: Activity, color: Int, isLight: Boolean) =
        activity.setStatusBarColorAndAppearance(color, isLight)
}
