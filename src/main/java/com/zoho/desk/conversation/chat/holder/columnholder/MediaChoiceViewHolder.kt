/*
 * Renders one chat choice as a card holding an audio player, a description and a selector. The
 * selector is a radio button when the layout content's "action" is "REPLY" and a checkbox
 * otherwise. bind stores the message model, layout and chat layout, reads "text" and "action" from
 * the layout's JSON content, wires the card, radio and checkbox listeners, then calls
 * refreshState. update only swaps the stored objects and calls refreshState, which derives every
 * visual state from chatLayout.isSelected and messageModel.isClickable. All listeners end in
 * ChatSelectionDispatcher.dispatchSelection with the holder's stored layout and chat layout.
 */
package com.zoho.desk.conversation.chat.holder.columnholder

import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.radiobutton.MaterialRadioButton
import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.chat.NewChatModel
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.desk.conversation.chat.util.ChatSelectionDispatcher
import com.zoho.desk.conversation.chat.util.ZDSkipUtil
import com.zoho.desk.conversation.pojo.ChatLayout
import com.zoho.desk.conversation.pojo.Layout
import com.zoho.desk.conversation.util.ZDColorUtil
import com.zoho.desk.conversation.util.ZDResourceUtil
import com.zoho.desk.conversation.util.ZDUIUtil
import com.zoho.desk.filechooser.ZDMediaPlayer
import com.zoho.gc.gc_base.ZDThemeUtil
import org.json.JSONObject
import java.io.File

class MediaChoiceViewHolder(
    view: View,
    val actionListener: ZDChatActionsInterface,
) : RecyclerView.ViewHolder(view) {

    /**
     * These stay null until bind runs; refreshState and the click handlers dereference them with
     * !!, so calling either before bind throws.
     */
    var messageModel: NewChatModel? = null
    var layoutDetail: Layout? = null
    var chatLayout: ChatLayout? = null

    private val previewImage: ImageView = itemView.findViewById(R.id.preview)
    private val descriptionView: TextView = itemView.findViewById(R.id.description)
    private val radioButton: MaterialRadioButton = itemView.findViewById(R.id.radio_button)
    private val checkBox: MaterialCheckBox = itemView.findViewById(R.id.checkbox)
    private val selectionComponent: ConstraintLayout = itemView.findViewById(R.id.selection_component)
    private val boxView: ConstraintLayout = itemView.findViewById(R.id.box_view)
    /**
     * Recomputed from the content's "action" on every bind and refreshState; it decides whether
     * the radio button or the checkbox is used and shown.
     */
    private var isReplyAction = true
    private val mediaPlayer: ZDMediaPlayer = itemView.findViewById(R.id.media_player)

    /**
     * Styling applied once per holder: card radius and background, accent tint for both selectors
     * and the preview, and a rounded container background behind boxView.
     */
    init {
        (itemView as MaterialCardView).apply {
            radius = 16f
            setCardBackgroundColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TERTIARY_BACKGROUND))
        }
        radioButton.buttonTintList =
            ZDUIUtil.getTintColorList(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT))
        checkBox.buttonTintList =
            ZDUIUtil.getTintColorList(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT))
        previewImage.imageTintList =
            ZDUIUtil.getTintColorList(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT))
        ZDColorUtil.createBG(
            ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.CONTAINER_COLOR),
            boxView,
            15f
        )
    }

    fun bind(
        hasHeader: Boolean,
        messageModel: NewChatModel,
        layoutDetail: Layout,
        chatLayout: ChatLayout,
    ) {
        this.messageModel = messageModel
        this.chatLayout = chatLayout
        this.layoutDetail = layoutDetail
        // getString throws JSONException when "text" or "action" is absent, so the content must
        // carry both keys.
        val json = JSONObject(layoutDetail.content)
        val description = json.getString("text")
        // The match is exact and case-sensitive, so "reply" or any other action puts the holder in
        // checkbox mode.
        isReplyAction = json.getString("action") == "REPLY"
        descriptionView.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY))
        descriptionView.text = description
        // Listeners are replaced on each bind, so a recycled holder dispatches for the item it was
        // bound to last.
        itemView.setOnClickListener {
            onItemClick(layoutDetail, this, hasHeader, messageModel, it)
        }
        radioButton.setOnClickListener {
            onButtonClick(this, messageModel, it)
        }
        // This also fires when refreshState sets isChecked in code; onCheckChanged drops those
        // calls through its isPressed check.
        checkBox.setOnCheckedChangeListener { button, checked ->
            onCheckChanged(this, messageModel, button, checked)
        }
        refreshState()
    }

    /**
     * The description text and listeners are kept from the last bind; only the stored objects and
     * derived state change.
     */
    fun update(
        messageModel: NewChatModel,
        layoutDetail: Layout,
        chatLayout: ChatLayout,
    ) {
        this.chatLayout = chatLayout
        this.layoutDetail = layoutDetail
        this.messageModel = messageModel
        refreshState()
    }

    fun refreshState() {
        val json = JSONObject(layoutDetail!!.content)
        json.getString("source")

        (itemView as MaterialCardView).apply {
            // Accent outline when selected, form border colour otherwise; the width is 3 in both
            // cases, so the outline is always visible.
            strokeColor = ZDThemeUtil.getColor(
                if (chatLayout!!.isSelected) ZDThemeUtil.ZDColorEnum.COLOR_ACCENT
                else ZDThemeUtil.ZDColorEnum.FORM_FIELD_BORDER
            )
            strokeWidth = 3
            isClickable = messageModel!!.isClickable
        }

        isReplyAction = json.getString("action") == "REPLY"
        if (isReplyAction) {
            // A selected layout is checked only when the message is not skipped; for example,
            // selected and skipped gives an unchecked selector still labelled SELECTED in accent
            // colour.
            radioButton.isChecked =
                if (chatLayout!!.isSelected) !ZDSkipUtil.isSkipped(messageModel!!) else false
            radioButton.isEnabled = messageModel!!.isClickable
            radioButton.isClickable = messageModel!!.isClickable
            radioButton.text = ZDResourceUtil.renderLabel(
                if (chatLayout!!.isSelected) ZDResourceUtil.ZDResourceName.SELECTED
                else ZDResourceUtil.ZDResourceName.SELECT
            )
            radioButton.setTextColor(
                ZDThemeUtil.getColor(
                    if (chatLayout!!.isSelected) ZDThemeUtil.ZDColorEnum.COLOR_ACCENT
                    else ZDThemeUtil.ZDColorEnum.TEXT_COLOR_SECONDARY
                )
            )
        } else {
            checkBox.isChecked =
                if (chatLayout!!.isSelected) !ZDSkipUtil.isSkipped(messageModel!!) else false
            checkBox.isEnabled = messageModel!!.isClickable
            checkBox.isClickable = messageModel!!.isClickable
            checkBox.text = ZDResourceUtil.renderLabel(
                if (chatLayout!!.isSelected) ZDResourceUtil.ZDResourceName.SELECTED
                else ZDResourceUtil.ZDResourceName.SELECT
            )
            checkBox.setTextColor(
                ZDThemeUtil.getColor(
                    if (chatLayout!!.isSelected) ZDThemeUtil.ZDColorEnum.COLOR_ACCENT
                    else ZDThemeUtil.ZDColorEnum.TEXT_COLOR_SECONDARY
                )
            )
        }
        // A non-clickable message stops any playing audio and hides the whole selection area.
        if (messageModel!!.isClickable.not()) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop()
            }
            selectionComponent.visibility = View.GONE
        } else {
            // In clickable mode exactly one of the two selectors is visible, matching
            // isReplyAction.
            if (isReplyAction) {
                selectionComponent.visibility = View.VISIBLE
                radioButton.visibility = View.VISIBLE
                checkBox.visibility = View.GONE
            } else {
                selectionComponent.visibility = View.VISIBLE
                checkBox.visibility = View.VISIBLE
                radioButton.visibility = View.GONE
            }
        }
        // Downloaded media is stored under <filesDir>/<appId>/<layoutId>
        val dir = File(previewImage.context.filesDir.absolutePath, messageModel!!.message.chat.appId)
        val file = File(dir.absolutePath, layoutDetail!!.id)

        // When the file exists, the player is pointed at it only while idle, so a refresh during
        // playback leaves the current track alone; a missing file shows the download loader
        // instead.
        if (!mediaPlayer.isPlaying() && file.exists()) {
            mediaPlayer.downloadLoader(false)
            mediaPlayer.path = file.path
            mediaPlayer.setMediaType("audio")
        } else if (!file.exists()) {
            mediaPlayer.downloadLoader(true)
        }

    }


    companion object {
        /**
         * Card taps dispatch without a pressed check, using the bind-time model but the holder's
         * current layout and chat layout.
         */
        fun onItemClick(
            layoutDetail: Layout,
            holder: MediaChoiceViewHolder,
            hasHeader: Boolean,
            messageModel: NewChatModel,
            it: View,
        ) {

            ChatSelectionDispatcher.dispatchSelection(
                actionListener = holder.actionListener,
                messageModel = messageModel,
                layoutDetail = holder.layoutDetail!!,
                chatLayout = holder.chatLayout!!

            )
        }

        fun onButtonClick(
            holder: MediaChoiceViewHolder,
            messageModel: NewChatModel,
            it: View,
        ) {
            // isPressed is true only during a user touch, so clicks raised from code are ignored.
            if (it.isPressed) {
                ChatSelectionDispatcher.dispatchSelection(
                    actionListener = holder.actionListener,
                    messageModel = messageModel,
                    layoutDetail = holder.layoutDetail!!,
                    chatLayout = holder.chatLayout!!

                )

            }
        }

        fun onCheckChanged(
            holder: MediaChoiceViewHolder,
            messageModel: NewChatModel,
            button: CompoundButton,
            checked: Boolean,
        ) {
            // Only user toggles dispatch, and they dispatch on both checking and unchecking, since
            // the checked value is not consulted.
            if (button.isPressed) {
                ChatSelectionDispatcher.dispatchSelection(
                    actionListener = holder.actionListener,
                    messageModel = messageModel,
                    layoutDetail = holder.layoutDetail!!,
                    chatLayout = holder.chatLayout!!

                )
            }
        }
    }


}
