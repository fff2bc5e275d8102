/*
 * Shows a one-line system notice for an action message, parsing the chat's typeObject JSON and
 * picking its label from the "type" and "subType" fields.
 */
package com.zoho.desk.conversation.chat.holder

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.chat.NewChatModel
import com.zoho.desk.conversation.util.ZDResourceUtil
import com.zoho.gc.gc_base.ZDThemeUtil

import org.json.JSONObject

internal class ActionMessageHolder(view: View) : RecyclerView.ViewHolder(view) {

    private var infoText: TextView = itemView.findViewById(R.id.info)

    fun bind(messageModel: NewChatModel.ActionMessage) {
        val message = messageModel.message.chat
        val action = JSONObject(message.typeObject)
        // If either key is absent, neither color nor text is set, so the view keeps whatever an
        // earlier bind left.
        if (action.has("type") && action.has("subType")) {
            infoText.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.HINT))
            // Type "TRANSFER" with subType "AGENT" shows the support-agent label, while "TRANSFER"
            // with "BOT" shows an empty string.
            infoText.text = if (
                "AGENT" == action.getString("subType") &&
                "TRANSFER" == action.getString("type")
            ) ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.SUPPORT_AGENT) else ""
        }
    }
}
