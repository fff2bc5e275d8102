/*
 * Renders the columns of one chat card from a JSONArray, one view per column. Each column's "type"
 * string maps to a layout resource ID, and that ID, used as the view type, picks which holder is
 * inflated. updateCards diffs the current columns and layout against the new ones, then stores the
 * new data. The stored chatModel, layoutDetail and chatLayout are shared state that pill-button
 * holders read on both full and payload binds.
 */
package com.zoho.desk.conversation.chat.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.chat.ChatDiffCallback
import com.zoho.desk.conversation.chat.NewChatModel
import com.zoho.desk.conversation.chat.holder.columnholder.ButtonColumnViewHolder
import com.zoho.desk.conversation.chat.holder.columnholder.ImagePreviewViewHolder
import com.zoho.desk.conversation.chat.holder.columnholder.PillButtonHolder
import com.zoho.desk.conversation.chat.holder.columnholder.TextColumnViewHolder
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.desk.conversation.pojo.ChatLayout
import com.zoho.desk.conversation.pojo.Layout

import org.json.JSONArray

class CardColumnAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Each element is a JSON object with a "type" string and a payload object under a
     * type-specific key; it is empty until updateCards runs, so the count starts at zero.
     */
    var cardColumns = JSONArray()

    /**
     * Set only by updateCards; both bind paths for "BUTTON" columns read it with !!.
     */
    var chatModel: NewChatModel? = null
    var layoutDetail: Layout = Layout()
    var chatLayout = ChatLayout()
    val actionListener: ZDChatActionsInterface

    constructor(actionListener: ZDChatActionsInterface) : super() {
        this.actionListener = actionListener
    }

    fun updateCards(
        chatModel: NewChatModel,
        layoutDetail: Layout,
        chatLayout: ChatLayout,
        cardColumnList: JSONArray
    ) {
        // The callback is given the current fields as the old side, so the diff must be calculated
        // before those fields are replaced below.
        val diffResult = DiffUtil.calculateDiff(
            ChatDiffCallback(
                cardColumns, cardColumnList, this.chatLayout, chatLayout
            )
        )
        diffResult.dispatchUpdatesTo(this)
        this.cardColumns = cardColumnList
        this.chatModel = chatModel
        this.layoutDetail = layoutDetail
        this.chatLayout = chatLayout
    }

    /**
     * Returns a layout resource ID so onCreateViewHolder can inflate it directly; for example
     * "IMAGE" gives R.layout.zd_card_img, which becomes an ImagePreviewViewHolder, and any
     * unrecognised type gives -1.
     */
    override fun getItemViewType(position: Int): Int {
        val column = cardColumns.getJSONObject(position)
        val type = column.getString("type")
        return when (type) {
            "URL_BUTTON" -> R.layout.zd_card_url_button
            "BUTTON" -> R.layout.zd_card_button
            "IMAGE" -> R.layout.zd_card_img
            "TEXT" -> R.layout.zd_card_labels
            else -> -1
        }
    }


    override fun getItemCount(): Int {
        return cardColumns.length()
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val column = cardColumns.getJSONObject(position)
        // Each holder reads its own key from the column: "text", "url_button", "image" or
        // "button"; a DummyViewHolder matches no branch and is left unbound.
        when (holder) {
            is TextColumnViewHolder -> {
                holder.bind(column.getJSONObject("text"), position)
            }
            is ButtonColumnViewHolder -> {
                holder.bindButton(column.getJSONObject("url_button"))
            }
            is ImagePreviewViewHolder -> {
                holder.bindImage(column.getJSONObject("image"))
            }
            is PillButtonHolder -> {
                holder.bind(chatModel!!, layoutDetail, chatLayout, column.getJSONObject("button"))
            }
        }
    }

    // Partial rebind: only button columns react to payload updates
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            // With no payload the base class forwards to the two-argument bind above, giving a
            // full rebind.
            super.onBindViewHolder(holder, position, payloads)
        } else {
            val column = cardColumns.getJSONObject(position)
            // Other holder types ignore payloads and keep the views from their last full bind.
            when (holder) {
                is PillButtonHolder -> {
                    holder.update(chatModel!!, layoutDetail, chatLayout, column.getJSONObject("button"))
                }
            }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return when (viewType) {
            R.layout.zd_card_url_button -> ButtonColumnViewHolder(inflater.inflate(R.layout.zd_card_url_button, parent, false))
            // Only the "BUTTON" holder receives the action listener; "URL_BUTTON" columns use
            // ButtonColumnViewHolder without it.
            R.layout.zd_card_button -> PillButtonHolder(inflater.inflate(R.layout.zd_card_button, parent, false), actionListener)
            R.layout.zd_card_img -> ImagePreviewViewHolder(inflater.inflate(R.layout.zd_card_img, parent, false))
            R.layout.zd_card_labels -> TextColumnViewHolder(inflater.inflate(R.layout.zd_card_labels, parent, false))
            else -> DummyViewHolder(inflater.inflate(R.layout.chat_dummy, parent, false))
        }
    }

    /**
     * Holds the placeholder layout for a -1 view type and has no bind logic.
     */
    class DummyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
