/*
 * Base for chat bubble holders: it keeps the bound message model and the container, date and name
 * views, and runs binding in a fixed order. bind and bindWithPayloads both store the model, run
 * the subclass hook (bindContent or updatePayloadContent), then set the date, error state and
 * header. The header runs last, so its date text and visibility are what remain after either bind.
 */
package com.zoho.desk.conversation.chat.holder

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.chat.NewChatModel
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.desk.conversation.chat.util.ZDSkipUtil
import com.zoho.desk.conversation.util.ZDDateUtil
import com.zoho.desk.conversation.util.ZDResourceUtil
import com.zoho.desk.conversation.util.ZDUIUtil
import com.zoho.gc.gc_base.ZDThemeUtil

@SuppressLint("SetTextI18n")
abstract class BaseChatHolder(
    view: View,
    val actionListener: ZDChatActionsInterface,
) : ErrorMessageHolder(view) {
    /**
     * Set at the start of each bind; any method that reads it before the first bind throws
     * UninitializedPropertyAccessException.
     */
    lateinit var messageModel: NewChatModel
    /**
     * The !! makes construction throw NullPointerException when the item layout lacks one of these
     * ids.
     */
    val container: ViewGroup = itemView.findViewById(R.id.container)!!
    val dateView: TextView = itemView.findViewById(R.id.date)!!
    val nameView: TextView = itemView.findViewById(R.id.name)!!

    init {
        dateView.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_SECONDARY))
        nameView.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_SECONDARY))
        // The name text is set once here to the localized "you" label and is not changed per bind.
        nameView.text = ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.YOU)
    }

    fun bind(messageModel: NewChatModel) {
        this.messageModel = messageModel
        val chat = messageModel.message.chat

        bindContent()

        ZDUIUtil.setDate(dateView, chat)
        updateErrorState()
        updateHeader()
    }

    fun bindWithPayloads(payloads: List<Any>, messageModel: NewChatModel) {
        this.messageModel = messageModel
        val chat = messageModel.message.chat

        updatePayloadContent()

        ZDUIUtil.setDate(dateView, chat)
        updateErrorState()
        updateHeader()
    }

    abstract fun bindContent()
    abstract fun updatePayloadContent()

    fun updateHeader() {
        val chat = messageModel.message.chat

        // The name shows only on the top message of a group; the date shows on the bottom one, or
        // when ZDSkipUtil reports the message as skipped.
        nameView.isVisible = messageModel.isTop
        dateView.isVisible = messageModel.isBottom || ZDSkipUtil.isSkipped(messageModel)
        // An empty messageId gives an empty date and a SUBMITTED message reads as the sending
        // label plus "...". Otherwise createdTime is formatted, for example as 03:05 PM.
        dateView.text = if (chat.messageId.isNotEmpty()) {
            if (chat.status == "SUBMITTED") {
                ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.SENDING) + "..."
            } else {
                ZDDateUtil.convertMillisToString(chat.createdTime, "hh:mm a")
            }
        } else {
            ""
        }
    }

    companion object {
        private fun openBottomSheetAction(
            holder: BaseChatHolder,
            inflater: LayoutInflater,
            view: View,
        ) {
            val model = holder.messageModel
            ZDUIUtil.openBottomSheet(
                model,
                inflater,
                holder.container,
                true,
                holder.actionListener
            )
        }
    }

    fun updateErrorState() {
        val inflater = LayoutInflater.from(itemView.context)
        val chat = messageModel.message.chat

        // Only ERROR status shows the error text, taken from chat.message, and makes a tap open
        // the action bottom sheet for this holder's model and container. The safe calls skip all
        // of this when errorMessage is null.
        if (chat.status == "ERROR") {
            errorMessage?.isVisible = true
            errorMessage?.text = chat.message
            val listener = View.OnClickListener { openBottomSheetAction(this, inflater, it) }
            errorMessage?.setOnClickListener(listener)
        } else {
            errorMessage?.isVisible = false
        }
    }
}
