/*
 * Shows one option as a pill-shaped button whose outline colour marks the selection. bind sets the
 * label from the supplied button JSON, wires the click and calls refreshState. update swaps the
 * stored objects and restyles without touching the label. A click forwards the stored model,
 * layout and chat layout to ChatSelectionDispatcher.dispatchSelection.
 */
package com.zoho.desk.conversation.chat.holder.columnholder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.chat.NewChatModel
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.desk.conversation.chat.util.ChatSelectionDispatcher
import com.zoho.desk.conversation.pojo.ChatLayout
import com.zoho.desk.conversation.pojo.Layout
import com.zoho.desk.conversation.util.ZDUIUtil
import com.zoho.gc.gc_base.ZDThemeUtil
import org.json.JSONException
import org.json.JSONObject

class PillButtonHolder(
    view: View,
    val actionListener: ZDChatActionsInterface,
) : RecyclerView.ViewHolder(view) {
    /**
     * Null until bind; refreshState and onButtonClick dereference them with !!, so both throw if
     * used earlier.
     */
    private var messageModel: NewChatModel? = null
    private var layoutDetail: Layout? = null
    private var chatLayout: ChatLayout? = null
    private val button: MaterialButton = itemView.findViewById(R.id.button)

    init {
        // A null ripple removes the touch ripple, and a corner radius of 75 px rounds the button
        // into a pill.
        button.rippleColor = null
        button.cornerRadius = 75
        button.setBackgroundColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TERTIARY_BACKGROUND))
    }

    /**
     * Throws JSONException when buttonObject has no "text" key.
     */
    @Throws(JSONException::class)
    fun bind(
        messageModel: NewChatModel,
        layoutDetail: Layout,
        chatLayout: ChatLayout,
        buttonObject: JSONObject,
    ) {
        this.messageModel = messageModel
        this.layoutDetail = layoutDetail
        this.chatLayout = chatLayout
        button.text = buttonObject.getString("text")
        button.setOnClickListener {
            onButtonClick(this, it)
        }
        refreshState()
    }

    /**
     * The label is kept from bind; buttonObject is not read here.
     */
    fun update(
        messageModel: NewChatModel,
        layoutDetail: Layout,
        chatLayout: ChatLayout,
        buttonObject: JSONObject,
    ) {
        this.messageModel = messageModel
        this.layoutDetail = layoutDetail
        this.chatLayout = chatLayout
        refreshState()
    }

    fun refreshState() {
        // Selection drives both isSelected and the stroke colour; the stroke width stays 3 either
        // way. Clickability does not depend on messageModel here.
        button.isSelected = chatLayout!!.isSelected
        button.strokeColor =
            ZDUIUtil.getTintColorList(
                ZDThemeUtil.getColor(
                    if (chatLayout!!.isSelected) ZDThemeUtil.ZDColorEnum.COLOR_ACCENT
                    else ZDThemeUtil.ZDColorEnum.FORM_FIELD_BORDER
                )
            )
        button.strokeWidth = 3
        button.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT))
    }

    companion object {

        fun onButtonClick(
            holder: PillButtonHolder,
            it: View,
        ) {

            // Reads the holder's stored objects, so a click after update dispatches the latest
            // model and layout.
            ChatSelectionDispatcher.dispatchSelection(
                actionListener = holder.actionListener,
                messageModel = holder.messageModel!!,
                layoutDetail = holder.layoutDetail!!,
                chatLayout = holder.chatLayout!!

            )
        }
    }


}
