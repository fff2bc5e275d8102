/*
 * Renders one button cell in a row of columns. bind reads the label from the layout's JSON
 * content, sends clicks on the button to ChatSelectionDispatcher, makes the icon open the JSON
 * "source" URL in a Custom Tab, and then styles the button. The holder keeps the latest model,
 * chat layout and layout in mutable fields that the click handler reads when the click happens, so
 * bind or updateBinding must run before any click. updateBinding refreshes those fields and the
 * style but does not reset the text or the listeners.
 */
package com.zoho.desk.conversation.chat.holder.columnholder

import android.app.Activity
import android.graphics.Typeface
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.chat.NewChatModel
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.desk.conversation.chat.util.ChatSelectionDispatcher
import com.zoho.desk.conversation.chat.util.ZDUtil
import com.zoho.desk.conversation.pojo.ChatLayout
import com.zoho.desk.conversation.pojo.Layout
import com.zoho.desk.conversation.util.ZDUIUtil
import com.zoho.gc.gc_base.ZDThemeUtil
import org.json.JSONObject

/**
 * Button cell holder for columns inside a row.
 */
internal class ColumnButtonHolder(
    v: View,
    val actionListener: ZDChatActionsInterface,
) : RecyclerView.ViewHolder(
        v,
    ) {

    /**
     * These fields are null until bind or updateBinding sets them. The style and click code reads
     * them with !!, so touching an unbound holder throws.
     */
    var chatModel: NewChatModel? = null
    var chatLayout: ChatLayout? = null
    var layout: Layout? = null
    val button: MaterialButton = v.findViewById(R.id.button)
    val openUrlIcon: ImageView = v.findViewById(R.id.open_url)

    /**
     * This theming is applied once, when the holder is created. Anything that depends on the bound
     * item is applied in updateButtonStyle.
     */
    init {
        openUrlIcon.imageTintList =
            ZDUIUtil.getTintColorList(
                ZDThemeUtil.getColor(
                    ZDThemeUtil.ZDColorEnum.COLOR_ACCENT,
                ),
            )
        button.rippleColor = null
        button.cornerRadius = 15
        button.setBackgroundColor(
            ZDThemeUtil.getColor(
                ZDThemeUtil.ZDColorEnum.TERTIARY_BACKGROUND,
            ),
        )
    }

    fun updateButtonStyle() {
        button.setTypeface(button.typeface, Typeface.BOLD)
        // A selected cell gets a 3-pixel accent stroke. An unselected cell gets a zero-width
        // stroke, so only the chosen button is outlined.
        if (chatLayout!!.isSelected()) {
            button.strokeColor =
                ZDUIUtil.getTintColorList(
                    ZDThemeUtil.getColor(
                        ZDThemeUtil.ZDColorEnum.COLOR_ACCENT,
                    ),
                )
            button.strokeWidth = 3
        } else {
            button.strokeColor =
                ZDUIUtil.getTintColorList(
                    ZDThemeUtil.getColor(
                        ZDThemeUtil.ZDColorEnum.HINT,
                    ),
                )
            button.strokeWidth = 0
        }
        button.setTextColor(
            ZDThemeUtil.getColor(
                ZDThemeUtil.ZDColorEnum.COLOR_ACCENT,
            ),
        )
        button.isSelected = chatLayout!!.isSelected()
        // Enabled and clickable both follow the message's clickability. When the message is not
        // clickable, the button still shows but ignores taps.
        button.isEnabled = chatModel!!.isClickable()
        button.isClickable = chatModel!!.isClickable()
    }

    fun bind(
        m: NewChatModel,
        l: Layout,
        cl: ChatLayout,
    ) {
        ChatArgsValidator.checkArguments(m, "messageModel", l, "layoutDetail", cl, "chatLayout")
        this.chatModel = m
        this.chatLayout = cl
        this.layout = l
        // The content must be JSON with a "text" key. getString throws a JSONException if the key
        // is missing.
        val jsonObject = JSONObject(layout!!.content)
        button.text = jsonObject.getString("text")

        // The lambda reads chatModel at click time. A later updateBinding therefore changes what
        // the click sends without registering the listener again.
        button.setOnClickListener { onButtonClick(this, chatModel!!, it) }
        // This listener keeps the jsonObject from this bind call. updateBinding does not change
        // which URL opens.
        openUrlIcon.setOnClickListener { openUrl(jsonObject, it) }
        updateButtonStyle()
    }

    fun updateBinding(
        m: NewChatModel,
        l: Layout,
        cl: ChatLayout,
    ) {
        ChatArgsValidator.checkArguments(m, "messageModel", l, "layoutDetail", cl, "chatLayout")
        this.chatModel = m
        this.chatLayout = cl
        this.layout = l
        updateButtonStyle()
    }

    companion object {

        /**
         * Routes a button click through [ChatSelectionDispatcher].
         */
        fun onButtonClick(
            vh: ColumnButtonHolder,
            messageModel: NewChatModel,
            v: View,
        ) {
            // The dispatcher gets the holder's current layout and chat layout, which are read with
            // !! when the click happens.
            ChatSelectionDispatcher.dispatchSelection(
                vh.actionListener,
                messageModel,
                vh.layout!!,
                vh.chatLayout!!,
            )
        }

        /**
         * Opens the button's `source` URL in a Custom Tab.
         */
        fun openUrl(
            buttonObject: JSONObject,
            v: View,
        ) {
            val source = buttonObject.getString("source")
            // The cast assumes the view's context is an Activity. Any other context throws
            // ClassCastException.
            val activity = v.context as Activity
            ZDUtil.openCustomTab(activity, source)
        }
    }
}
