/*
 * Shows an info message's text in the hint colour, but only when the JSON in its typeObject names
 * an actor of type AGENT; any other message hides the view.
 */
package com.zoho.desk.conversation.chat.holder

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.chat.NewChatModel
import com.zoho.gc.gc_base.ZDThemeUtil
import org.json.JSONObject

class InfoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val infoText: TextView = itemView.findViewById(R.id.info)

    fun bindInfo(messageModel: NewChatModel.InfoMessage) {
        val message = messageModel.message
        val chat = message.chat
        val obj = JSONObject(chat.typeObject)
        infoText.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.HINT))

        // A missing actor hides the text, but an actor without a type field makes the lookup throw
        // JSONException.
        if (obj.has("actor") && obj.getJSONObject("actor")["type"] == "AGENT") {
            infoText.visibility = View.VISIBLE
            infoText.text = chat.message
        } else {
            infoText.visibility = View.GONE
        }
    }

}
