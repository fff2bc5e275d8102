/*
 * Shows one option as a bold flat button whose label depends on the layout type and whose outline
 * appears only when selected. bind stores the model, layout and chat layout, builds the label from
 * the layout's JSON content, wires the click and calls refreshState. update only swaps the stored
 * objects and restyles. Enabled and clickable state follow messageModel.isClickable, and a click
 * forwards the stored layout and chat layout to ChatSelectionDispatcher.dispatchSelection.
 */
package com.zoho.desk.conversation.chat.holder.columnholder

import android.graphics.Typeface
import android.view.View
import com.google.android.material.button.MaterialButton
import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.chat.NewChatModel
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.desk.conversation.chat.util.ChatSelectionDispatcher
import com.zoho.desk.conversation.pojo.ChatLayout
import com.zoho.desk.conversation.pojo.Layout
import com.zoho.desk.conversation.util.ZDUIUtil
import com.zoho.gc.gc_base.ZDThemeUtil
import org.json.JSONObject

class TextButtonHolder(view: View, val actionListener: ZDChatActionsInterface) :
    BaseColumnViewHolder(view) {

    /**
     * Null until bind; refreshState and onButtonClick dereference chatLayout and layoutDetail with
     * !!.
     */
    var messageModel: NewChatModel? = null
    var layoutDetail: Layout? = null
    var chatLayout: ChatLayout? = null
    private val button: MaterialButton = itemView.findViewById(R.id.button)

    init {
        // No ripple and a 15 px corner radius give a flat, slightly rounded button.
        button.rippleColor = null
        button.cornerRadius = 15
        button.setBackgroundColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TERTIARY_BACKGROUND))
    }

    fun bind(
        messageModel: NewChatModel,
        layoutDetail: Layout,
        chatLayout: ChatLayout
    ) {
        this.messageModel = messageModel
        this.chatLayout = chatLayout
        this.layoutDetail = layoutDetail
        // Throws JSONException when the content is not valid JSON or lacks the keys read below.
        val json = JSONObject(layoutDetail.content)
        val type = layoutDetail.type
        // "EMOJI" prefixes labels.emoji and a space, so emoji ":)" with text "Yes" shows ":) Yes";
        // "BUTTON" and every other type show the text alone.
        button.text = when (type) {
            "BUTTON" -> {
                json.getString("text")
            }

            "EMOJI" -> {
                json.getJSONObject("labels").getString("emoji") + " " + json.getString("text")
            }

            else -> {
                json.getString("text")
            }
        }

        button.setOnClickListener {
            // Prefers the model stored by the latest update and falls back to the bind-time model
            // only if the stored one is null.
            onButtonClick(this, this.messageModel ?: messageModel, it)
        }
        refreshState()
    }

    fun update(
        messageModel: NewChatModel,
        layoutDetail: Layout,
        chatLayout: ChatLayout
    ) {
        this.chatLayout = chatLayout
        this.layoutDetail = layoutDetail
        this.messageModel = messageModel
        refreshState()
    }

    fun refreshState() {
        // Reapplies bold on every refresh, keeping the current typeface family.
        button.setTypeface(button.typeface, Typeface.BOLD)
        // Selected gives an accent outline of width 3; unselected sets width 0, so the border
        // colour is not drawn.
        if (chatLayout!!.isSelected) {
            button.strokeColor =
                ZDUIUtil.getTintColorList(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT))
            button.strokeWidth = 3
        } else {
            button.strokeColor =
                ZDUIUtil.getTintColorList(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.FORM_FIELD_BORDER))
            button.strokeWidth = 0
        }
        button.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT))
        button.isSelected = chatLayout!!.isSelected
        // The comparison with true treats a null model as not clickable, disabling the button.
        button.isEnabled = messageModel?.isClickable == true
        button.isClickable = messageModel?.isClickable == true
    }


    companion object {
        /**
         * Dispatches without a pressed check; disabled buttons receive no clicks, so isEnabled
         * from refreshState is what stops it.
         */
        fun onButtonClick(
            holder: TextButtonHolder,
            messageModel: NewChatModel, it: View,
        ) {

            ChatSelectionDispatcher.dispatchSelection(
                actionListener = holder.actionListener,
                messageModel = messageModel,
                layoutDetail = holder.layoutDetail!!,
                chatLayout = holder.chatLayout!!

            )

        }


    }


}
