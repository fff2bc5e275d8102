/*
 * Binds an incoming chat message into a single text bubble, picking the text by the chat's type.
 * TEXT shows the "message" field of the JSON type object. LOCATION shows "latitude, longitude" and
 * opens a map app on tap. LAYOUT joins a short text for each layout. Links in the text are made
 * tappable through a link transformation and LinkMovementMethod. A CARD layout makes the whole
 * bubble open ZDViewAllActivity for the message, and payload updates only reapply the bubble
 * background.
 */
package com.zoho.desk.conversation.chat.holder

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.desk.conversation.chat.util.BubbleUtil
import com.zoho.desk.conversation.chat.util.ZDUtil
import com.zoho.desk.conversation.detail.ZDViewAllActivity
import com.zoho.gc.gc_base.ZDThemeUtil
import com.zoho.gc.gc_base.ZDThemeUtil.ZDColorEnum
import org.json.JSONObject
import java.util.Locale

class NewInViewHolder(view: View, actionListener: ZDChatActionsInterface) : BaseChatHolder(view, actionListener) {

    private val textView = container.findViewById<TextView>(R.id.text_view)

    init {
        // Link colour is set once here because it doesn't depend on the message.
        textView.setLinkTextColor(ZDThemeUtil.getColor(ZDColorEnum.COLOR_ON_PRIMARY))
    }

    override fun bindContent() {
        val inflater = LayoutInflater.from(itemView.context)
        val chat = messageModel.message.chat

        val layouts = messageModel.message.layouts

        if(layouts.isNotEmpty()){
            for(layout in layouts){
                if(layout.arrangement =="carousel"){
                    break
                }
            }
        }
        val layoutManager = object : LinearLayoutManager(itemView.context) {}
        // The link transformation and movement method are set on every bind so URLs in any of the
        // texts respond to taps.
        textView.isClickable = true
        textView.transformationMethod = ZDUtil.LinkifyTransformation()
        textView.movementMethod = LinkMovementMethod.getInstance()
        // Only TEXT, LOCATION and LAYOUT are handled; for any other type the text view is left as
        // it was.
        when (chat.type) {
            "TEXT" -> {
                // org.json's getString throws JSONException when the key is missing, so the type
                // object must carry "message".
                val textObject = JSONObject(chat.typeObject)
                textView.text = textObject.getString("message")
                // Removes a location tap handler that a recycled row may still hold.
                textView.setOnClickListener(null)
                textView.setTextColor(ZDThemeUtil.getColor(ZDColorEnum.COLOR_ON_PRIMARY))
                BubbleUtil.applyBubbleBackground(
                    messageModel,
                    textView,
                    ZDThemeUtil.getColor(ZDColorEnum.COLOR_ACCENT)
                )
            }
            "LOCATION" -> {
                val textObject = JSONObject(chat.typeObject)
                // The coordinates are shown as the raw strings, e.g. "12.97, 77.59".
                textView.text =
                    textObject.getString("latitude") + ", " + textObject.getString("longitude")
                textView.setTextColor(ZDThemeUtil.getColor(ZDColorEnum.COLOR_ON_PRIMARY))
                textView.setOnClickListener {
                    openLocation(
                        textObject,
                        textView,
                        it
                    )
                }
                BubbleUtil.applyBubbleBackground(
                    messageModel,
                    textView,
                    ZDThemeUtil.getColor(ZDColorEnum.COLOR_ACCENT)
                )
            }

            "LAYOUT" -> {
                // joinToString uses its default ", " separator, so an EMOJI layout (label plus
                // "Yes") followed by a BUTTON "No" gives "<emoji> Yes, No". Unknown types add an
                // empty entry between commas.
                val generatedText = layouts.joinToString { layout ->
                    when (layout.type) {
                        "EMOJI" -> {
                            val jsonObject = JSONObject(layout.content)
                            val label = jsonObject.getJSONObject("labels").getString("emoji")
                            val text = jsonObject.getString("text")
                            "$label $text"
                        }

                        "CARD" -> {
                            // The listener is set inside the mapping, so any CARD layout makes the
                            // whole bubble open the view-all screen. Without a CARD, this branch
                            // sets no new listener.
                            textView.setOnClickListener { openAllLayouts(this, it) }
                            val jsonObject = JSONObject(layout.content)
                            val text = jsonObject.getString("text")
                            text
                        }

                        "AUDIO", "IMAGE", "VIDEO" -> {
                            val jsonObject = JSONObject(layout.content)
                            val text = jsonObject.getString("text")
                            text
                        }

                        "BUTTON", "URL_BUTTON" -> {
                            val jsonObject = JSONObject(layout.content)
                            val text = jsonObject.getString("text")
                            text
                        }

                        else -> ""
                    }
                }
                textView.text = generatedText
                textView.setTextColor(ZDThemeUtil.getColor(ZDColorEnum.COLOR_ON_PRIMARY))
                BubbleUtil.applyBubbleBackground(
                    messageModel,
                    textView,
                    ZDThemeUtil.getColor(ZDColorEnum.COLOR_ACCENT)
                )
            }
        }
    }

    override fun updatePayloadContent() {
        BubbleUtil.applyBubbleBackground(
            messageModel,
            textView,
            ZDThemeUtil.getColor(ZDColorEnum.COLOR_ACCENT)
        )
    }

    companion object {
        private fun openLocation(textObject: JSONObject, textView: TextView, view: View) {
            // Locale.ENGLISH keeps a dot as the decimal separator, as the geo URI needs, and %f
            // gives six decimals, e.g. geo:12.971600,77.594600.
            val uriString = String.format(
                Locale.ENGLISH,
                "geo:%f,%f",
                textObject.getDouble("latitude"),
                textObject.getDouble("longitude")
            )
            val mapIntent = Intent(Intent.ACTION_VIEW, Uri.parse(uriString))
            try {
                textView.context.startActivity(mapIntent)
            } catch (e: ActivityNotFoundException) {
                // No app can show the location; the tap is ignored.
            }
        }

        /**
         * Starts ZDViewAllActivity with the message id and the row's clickable flag as the
         * "messageId" and "isClickable" extras.
         */
        private fun openAllLayouts(holder: NewInViewHolder, view: View) {
            val chatModel = holder.messageModel.message
            val intent = Intent(view.context, ZDViewAllActivity::class.java)
            intent.putExtra("messageId", chatModel.chat.messageId)
            intent.putExtra("isClickable", holder.messageModel.isClickable)
            view.context.startActivity(intent)
        }
    }

    fun getTextView() = textView
}
