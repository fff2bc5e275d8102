/*
 * Shows one article link of a chat message as a themed button and turns a tap into an
 * OpenKbWithUrl action for the listener. The constructor styles the button once. bindLayout must
 * run before the row is tapped, because it sets the label and the click handler.
 */
package com.zoho.desk.conversation.chat.holder.columnholder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.chat.NewChatModel
import com.zoho.desk.conversation.chat.ZDChatAction
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.desk.conversation.pojo.Chat
import com.zoho.desk.conversation.pojo.Layout
import com.zoho.desk.conversation.util.ZDUIUtil
import com.zoho.gc.gc_base.ZDThemeUtil
import com.zoho.gc.gc_base.ZDThemeUtil.ZDColorEnum.COLOR_ACCENT
import com.zoho.gc.gc_base.ZDThemeUtil.ZDColorEnum.TERTIARY_BACKGROUND
import org.json.JSONObject

internal class ArticleLinkViewHolder(
    messageModel: NewChatModel,
    view: View,
    val actionListener: ZDChatActionsInterface
) :
    RecyclerView.ViewHolder(view) {

    /**
     * Read once at construction, so every click reports the session and message IDs of the
     * constructor's model, whatever layout is bound later.
     */
    val chat: Chat = messageModel.message.chat
    val button = itemView.findViewById<MaterialButton>(R.id.button)

    init {
        button.rippleColor = null
        // MaterialButton takes this radius in pixels; the null ripple color above removes the
        // press ripple.
        button.cornerRadius = 15
        button.setBackgroundColor(ZDThemeUtil.getColor(TERTIARY_BACKGROUND))
        button.iconTint = ZDUIUtil.getTintColorList(
            ZDThemeUtil.getColor(
                COLOR_ACCENT
            )
        )

    }

    fun bindLayout(layoutDetail: Layout) {
        // Content must be a JSON object with string keys "source" and "text"; invalid JSON or a
        // missing key throws a JSONException out of bindLayout.
        val content = JSONObject(layoutDetail.content)
        val source = content.getString("source");
        val text = content.getString("text");
        button.setTextColor(ZDThemeUtil.getColor(COLOR_ACCENT))
        button.text = text
        // Setting the listener on each bind keeps a recycled button from opening an earlier
        // layout's link.
        button.setOnClickListener {
            actionListener.onAction(
                ZDChatAction.OpenKbWithUrl(
                    chat.sessionId,
                    chat.messageId,
                    source,
                )
            )

        }
    }
}
