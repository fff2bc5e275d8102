/*
 * Shows one selectable option card in a chat list: a description, a radio button or a checkbox,
 * and a media player for a locally stored file. The control is a radio button when the option's
 * JSON content has action "REPLY" and a checkbox otherwise. bind parses the content, sets the text
 * and wires the listeners, then calls refreshView; updateModel swaps the stored model and calls
 * refreshView again. refreshView redraws the stroke, checked state, labels, visibility and media
 * from the three stored fields. Clicks on the card, radio button or checkbox go through companion
 * helpers that notify the action listener and ChatSelectionDispatcher.
 */
package com.zoho.desk.conversation.chat.holder.columnholder

import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.radiobutton.MaterialRadioButton
import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.chat.NewChatModel
import com.zoho.desk.conversation.chat.ZDChatAction
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.desk.conversation.chat.util.ChatSelectionDispatcher
import com.zoho.desk.conversation.chat.util.ZDSkipUtil
import com.zoho.desk.conversation.pojo.ChatLayout
import com.zoho.desk.conversation.pojo.Layout
import com.zoho.desk.conversation.util.ZDResourceUtil
import com.zoho.desk.conversation.util.ZDUIUtil
import com.zoho.desk.filechooser.ZDMediaPlayer
import com.zoho.gc.gc_base.ZDThemeUtil
import java.io.File
import org.json.JSONObject

internal class SelectionMessageHolder(
    view: View,
    private val actionListener: ZDChatActionsInterface
) : RecyclerView.ViewHolder(view) {

    /**
     * These three stay null until bind or updateModel sets them; refreshView and the click helpers
     * use !!, so calling refreshView first throws NullPointerException.
     */
    private var messageModel: NewChatModel? = null
    private var chatLayout: ChatLayout? = null
    private var layoutDetail: Layout? = null

    private val description: TextView = view.findViewById(R.id.description)

    private val radioButton: MaterialRadioButton = view.findViewById(R.id.radio_button)
    private val checkBox: MaterialCheckBox = view.findViewById(R.id.checkbox)

    private val selectionComponent: ConstraintLayout =
        itemView.findViewById(R.id.selection_component)
    private val mediaPlayer: ZDMediaPlayer = itemView.findViewById(R.id.media_player)
    /**
     * True picks the radio button and false the checkbox; bind and refreshView both recompute it
     * from the content's "action".
     */
    private var isReplyAction = true

    init {
        (itemView as MaterialCardView).apply {
            radius = 16.0f
            setCardBackgroundColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TERTIARY_BACKGROUND))
        }

        radioButton.buttonTintList =
            ZDUIUtil.getTintColorList(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT))
        checkBox.buttonTintList =
            ZDUIUtil.getTintColorList(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT))
    }

    fun bind(
        hasHeader: Boolean,
        messageModel: NewChatModel,
        layoutDetail: Layout,
        chatLayout: ChatLayout
    ) {
        this.messageModel = messageModel
        this.chatLayout = chatLayout
        this.layoutDetail = layoutDetail

        // The content must be a JSON object with string keys "text" and "action"; getString throws
        // JSONException if either is missing.
        val jsonObject = JSONObject(layoutDetail.content)
        val text = jsonObject.getString("text")

        // The match is exact and case-sensitive, so an action such as "reply" or "MULTI" takes the
        // checkbox path.
        isReplyAction = jsonObject.getString("action") == "REPLY"

        description.apply {
            setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY))
            this.text = text
        }

        // The lambdas keep the messageModel and layoutDetail given to bind, and updateModel does
        // not rewire them. OpenDetailView is therefore built from the bind-time values, while
        // dispatchSelection reads the holder's current fields.
        itemView.setOnClickListener {
            handleDetailClick(this, messageModel, layoutDetail, hasHeader, it)
        }

        radioButton.setOnClickListener {
            handleItemClick(this, messageModel, it)
        }

        // refreshView sets isChecked in code, which also fires this listener; the isPressed check
        // in handleCheckChanged drops those calls.
        checkBox.setOnCheckedChangeListener { button, isChecked ->
            handleCheckChanged(this, messageModel, button, isChecked)
        }
        refreshView()

    }

    /**
     * Leaves the description text and the listeners as bind set them and only redraws state from
     * the new objects.
     */
    fun updateModel(
        messageModel: NewChatModel,
        layoutDetail: Layout,
        chatLayout: ChatLayout
    ) {
        this.chatLayout = chatLayout
        this.layoutDetail = layoutDetail
        this.messageModel = messageModel

        refreshView()
    }

    fun refreshView() {
        val jsonObject = JSONObject(layoutDetail!!.content)
        // The result is unused, but getString still throws if "source" is missing, so content
        // without it fails here.
        jsonObject.getString("source")

        val materialCardView = itemView as MaterialCardView
        materialCardView.apply {
            strokeColor =
                ZDThemeUtil.getColor(if (chatLayout!!.isSelected) ZDThemeUtil.ZDColorEnum.COLOR_ACCENT else ZDThemeUtil.ZDColorEnum.FORM_FIELD_BORDER)
            strokeWidth = 3
            isClickable = messageModel!!.isClickable
        }

        isReplyAction = jsonObject.getString("action") == "REPLY"
        if (isReplyAction) {
            // Checked only when the layout is selected and the message is not skipped. For
            // example, selected and skipped gives an unchecked control that still shows the
            // SELECTED label in the accent color.
            radioButton.isChecked =
                if (chatLayout!!.isSelected) !ZDSkipUtil.isSkipped(messageModel!!) else false
            radioButton.apply {
                isEnabled = messageModel!!.isClickable
                isClickable = messageModel!!.isClickable
                text = ZDResourceUtil.renderLabel(
                    if (chatLayout!!.isSelected) ZDResourceUtil.ZDResourceName.SELECTED
                    else ZDResourceUtil.ZDResourceName.SELECT
                )
                setTextColor(
                    ZDThemeUtil.getColor(
                        if (chatLayout!!.isSelected) ZDThemeUtil.ZDColorEnum.COLOR_ACCENT
                        else ZDThemeUtil.ZDColorEnum.TEXT_COLOR_SECONDARY
                    )
                )
            }
        } else {
            checkBox.isChecked =
                if (chatLayout!!.isSelected) !ZDSkipUtil.isSkipped(messageModel!!) else false
            checkBox.apply {
                isEnabled = messageModel!!.isClickable
                isClickable = messageModel!!.isClickable
                text = ZDResourceUtil.renderLabel(
                    if (chatLayout!!.isSelected) ZDResourceUtil.ZDResourceName.SELECTED
                    else ZDResourceUtil.ZDResourceName.SELECT
                )
                setTextColor(
                    ZDThemeUtil.getColor(
                        if (chatLayout!!.isSelected) ZDThemeUtil.ZDColorEnum.COLOR_ACCENT
                        else ZDThemeUtil.ZDColorEnum.TEXT_COLOR_SECONDARY
                    )
                )
            }
        }

        // A message that is not clickable hides the whole selection component and stops any media
        // that is playing.
        if (!messageModel!!.isClickable) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop()
            }
            selectionComponent.visibility = View.GONE
        } else {
            // Exactly one of the two controls is visible, matching the branch that set its checked
            // state above.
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

        // Media for this option is stored under filesDir/<appId>/<layoutId>
        val mediaFile = File(
            File(itemView.context.filesDir.absolutePath, messageModel!!.message.chat.appId).absolutePath,
            layoutDetail!!.id
        )
        // Media that is already playing keeps its path. An existing file that is not playing hides
        // the loader and loads as video. A missing file shows the loader. A file that exists while
        // media is playing changes nothing.
        if (!mediaPlayer.isPlaying() && mediaFile.exists()) {
            mediaPlayer.downloadLoader(false)
            mediaPlayer.path = mediaFile.path
            mediaPlayer.setMediaType("video")
        } else if (!mediaFile.exists()) {
            mediaPlayer.downloadLoader(true)
        }
    }

    /**
     * The helpers receive the holder explicitly and read its stored fields at click time.
     */
    private companion object {
        private fun handleDetailClick(
            holder: SelectionMessageHolder,
            messageModel: NewChatModel,
            layoutDetail: Layout,
            hasHeader: Boolean,
            view: View
        ) {
            // The adapter position is shifted past an optional header row; for example, absolute
            // position 3 with a header gives index 2.
            holder.actionListener.onAction(
                ZDChatAction.OpenDetailView(
                    messageModel.message.chat.sessionId,
                    messageModel.message.chat.messageId,
                    layoutDetail.type,
                    holder.absoluteAdapterPosition - (if (hasHeader) 1 else 0),
                    messageModel.isClickable
                )
            )
            // A card click first opens the detail view and then reports a selection, so it always
            // dispatches even when no control was touched.
            ChatSelectionDispatcher.dispatchSelection(
                holder.actionListener,
                messageModel,
                holder.layoutDetail!!,
                holder.chatLayout!!
            )
        }

        private fun handleItemClick(
            holder: SelectionMessageHolder,
            messageModel: NewChatModel,
            view: View
        ) {
            // isPressed filters out clicks triggered in code, so only a pressed radio button
            // dispatches a selection.
            if (view.isPressed) {
                ChatSelectionDispatcher.dispatchSelection(
                    holder.actionListener,
                    messageModel,
                    holder.layoutDetail!!,
                    holder.chatLayout!!
                )
            }
        }

        private fun handleCheckChanged(
            holder: SelectionMessageHolder,
            messageModel: NewChatModel,
            buttonView: CompoundButton,
            isChecked: Boolean
        ) {
            // Same pressed check as the radio path; isChecked is ignored, so checking and
            // unchecking both dispatch.
            if (buttonView.isPressed) {
                ChatSelectionDispatcher.dispatchSelection(
                    holder.actionListener,
                    messageModel,
                    holder.layoutDetail!!,
                    holder.chatLayout!!
                )
            }
        }
    }
}
