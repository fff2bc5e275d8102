/*
 * Shows a chat location field as one tappable text row, and opens ZDMapActivity for the message
 * when the row is tapped. bind styles the row completely and fills its text: it sets the stroke
 * background, the location icon and the click listener. updateText only refreshes the text, the
 * text color and the enabled state, so bind must run first on a new holder. Both methods store the
 * latest NewChatModel in messageModel, and the click handler reads that field when the row is
 * tapped.
 */
package com.zoho.desk.conversation.chat.holder.columnholder

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.chat.NewChatModel
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.desk.conversation.chat.util.BubbleDrawables
import com.zoho.desk.conversation.map.ZDMapActivity
import com.zoho.desk.conversation.pojo.ChatLayout
import com.zoho.desk.conversation.pojo.Layout
import com.zoho.desk.conversation.util.ZDResourceUtil
import com.zoho.desk.conversation.util.ZDUIUtil
import com.zoho.gc.gc_base.ZDThemeUtil
import org.json.JSONObject

class LocationHolder(view: View, private val actionListener: ZDChatActionsInterface) : RecyclerView.ViewHolder(view) {

    private val locationText: TextView = itemView.findViewById(R.id.location)
    /**
     * Set by bind and updateText, and read only when the row is tapped, so a tap uses whichever
     * model was stored last. Reading it before either call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var messageModel: NewChatModel

    fun bind(messageModel: NewChatModel, layoutDetail: Layout, chatLayout: ChatLayout) {
        ChatArgsValidator.checkArguments(
            messageModel, "messageModel",
            layoutDetail, "layoutDetail",
            chatLayout, "chatLayout"
        )
        this.messageModel = messageModel
        JSONObject(layoutDetail.content)
        with(locationText){
            BubbleDrawables.setSelectableStrokeBackground(
                ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TERTIARY_BACKGROUND),
                ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TERTIARY_BACKGROUND),
                ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT),
                this
            )
            // An empty value shows the SEARCH_ADDRESS label in the hint color as a placeholder.
            // Any other value is shown as it is, in the primary text color.
            if(chatLayout.value.isEmpty()){
                text = ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.SEARCH_ADDRESS)
                setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.HINT))
            }else{
                setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY))
                text = chatLayout.value
            }
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.zd_location,0,0,0)
            ZDUIUtil.setTextViewDrawableColor(this,ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.HINT))
            // onLocationClick reads messageModel at tap time, so when updateText replaces the
            // model, the tap opens the map for the new message.
            setOnClickListener {
                onLocationClick(this@LocationHolder, it)
            }
            // These are set after the listener on purpose. setOnClickListener makes the view
            // clickable, so assigning isClickable afterwards keeps a non-clickable message from
            // reacting to taps.
            isEnabled = this@LocationHolder.messageModel.isClickable
            isClickable = this@LocationHolder.messageModel.isClickable
        }
    }

    private fun onLocationClick(holder: LocationHolder, view: View) {
        val i = Intent(view.context,ZDMapActivity::class.java)
        // The map screen receives the chat's messageId under the key "messageId".
        i.putExtra("messageId",holder.messageModel.message.chat.messageId)
        view.context.startActivity(i)
    }

    /**
     * Leaves the background, icon and click listener from bind in place.
     */
    fun updateText(messageModel: NewChatModel, layoutDetail: Layout, chatLayout: ChatLayout) {
        ChatArgsValidator.checkArguments(
            messageModel, "messageModel",
            layoutDetail, "layoutDetail",
            chatLayout, "chatLayout"
        )
        this.messageModel = messageModel
        with(locationText){
            val color = if(chatLayout.value.isEmpty()){
                text = ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.SEARCH_ADDRESS)
                ZDThemeUtil.ZDColorEnum.HINT
            }else{
                text = chatLayout.value
                ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY
            }
            setTextColor(ZDThemeUtil.getColor(color))
            isEnabled = this@LocationHolder.messageModel.isClickable
            isClickable = this@LocationHolder.messageModel.isClickable
        }
    }
}
