/*
 * Renders one option of a selection message as a card holding text, an optional locally stored
 * image, and either a radio button or a checkbox. The "action" field of the layout content JSON
 * decides the mode: "REPLY" gives a single-choice radio button, and any other action gives a
 * checkbox. bind reads the text and attaches the listeners, then calls updateSelectionState, which
 * derives the checked state, labels, colors, visibility and image from messageModel, chatLayout
 * and layout. rebind replaces those three fields and reruns only updateSelectionState. Each user
 * selection, whether from the card, the radio button or the checkbox, goes through
 * ChatSelectionDispatcher.dispatchSelection with the holder's current layout and chatLayout.
 */
package com.zoho.desk.conversation.chat.holder.columnholder

import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.card.MaterialCardView
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.radiobutton.MaterialRadioButton
import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.chat.NewChatModel
import com.zoho.desk.conversation.chat.ZDChatAction
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.desk.conversation.chat.util.BubbleDrawables
import com.zoho.desk.conversation.chat.util.ChatSelectionDispatcher
import com.zoho.desk.conversation.chat.util.ZDSkipUtil
import com.zoho.desk.conversation.pojo.ChatLayout
import com.zoho.desk.conversation.pojo.Layout
import com.zoho.desk.conversation.util.ZDResourceUtil
import com.zoho.desk.conversation.util.ZDUIUtil
import com.zoho.gc.gc_base.ZDThemeUtil
import org.json.JSONObject
import java.io.File

class SelectionItemHolder(view: View, private val actionListener: ZDChatActionsInterface) : RecyclerView.ViewHolder(view) {

    /**
     * This field, chatLayout and layout are assigned in bind or rebind before updateSelectionState
     * reads them. Touching any of them earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var messageModel: NewChatModel

    private lateinit var chatLayout: ChatLayout

    private lateinit var layout: Layout

    private val imageView: ImageView = itemView.findViewById(R.id.image)
    /**
     * Hidden once an image load from a local file starts. It is left untouched when no such file
     * exists.
     */
    val loader: ProgressBar = itemView.findViewById(R.id.loader)
    private val description: TextView = itemView.findViewById(R.id.description)
    private val radioButton: MaterialRadioButton = itemView.findViewById(R.id.radio_button)
    private val checkBox: MaterialCheckBox = itemView.findViewById(R.id.checkbox)
    private val selectionComponent: ConstraintLayout = itemView.findViewById(R.id.selection_component)
    /**
     * Recomputed from the "action" field in bind and in updateSelectionState, so this initial
     * value never survives a bind.
     */
    private var isReply = true

    init {
        DrawableCompat.setTint(loader.indeterminateDrawable, ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT))
        (itemView as MaterialCardView).apply {
            // The radius is in pixels, so the visible corner size changes with screen density.
            this.radius = 16f
            setCardBackgroundColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TERTIARY_BACKGROUND))
        }
        radioButton.buttonTintList = ZDUIUtil.getTintColorList(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT))
        checkBox.buttonTintList = ZDUIUtil.getTintColorList(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT))
        BubbleDrawables.setSelectableImageStrokeBackground(
            ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.WINDOW_BACKGROUND),
            ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.FORM_FIELD_BORDER),
            imageView
        )
    }

    fun bind(isDupeMessage:Boolean,messageModel: NewChatModel, layoutDetail: Layout, chatLayout: ChatLayout) {
        ChatArgsValidator.checkArguments(
            messageModel, "messageModel",
            layoutDetail, "layoutDetail",
            chatLayout, "chatLayout"
        )
        this.messageModel = messageModel
        this.chatLayout = chatLayout
        this.layout = layoutDetail
        val layoutContent = layoutDetail.content
        // getString throws JSONException when "text" or "action" is missing, so every option's
        // content must carry both keys.
        val data = JSONObject(layoutContent)
        val text = data.getString("text")
        // The comparison is exact: "REPLY" selects radio mode, while "reply" or any other value
        // selects checkbox mode.
        isReply = data.getString("action") == "REPLY"

        description.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY))
        description.text = text

        // The lambdas capture this call's messageModel and isDupeMessage. layout and chatLayout
        // are read from the fields at click time, so after rebind the listeners see the new layout
        // and chatLayout but still pass the messageModel given to bind.
        itemView.setOnClickListener { onDetailClick(this,messageModel, layoutDetail,isDupeMessage, it) }

        radioButton.setOnClickListener { onItemClick(this,messageModel, it) }
        // updateSelectionState sets isChecked in code, and that also fires this listener. The
        // isPressed check in onCheckChanged lets only a touch dispatch a selection.
        checkBox.setOnCheckedChangeListener { buttonView, isChecked -> onCheckChanged(this,messageModel, buttonView, isChecked) }
        updateSelectionState()
    }

    fun rebind(messageModel: NewChatModel, layoutDetail: Layout, chatLayout: ChatLayout) {
        ChatArgsValidator.checkArguments(
            messageModel, "messageModel",
            layoutDetail, "layoutDetail",
            chatLayout, "chatLayout"
        )
        this.chatLayout = chatLayout
        this.layout = layoutDetail
        this.messageModel = messageModel
        updateSelectionState()
    }

    private fun updateSelectionState() {
        val layoutContent = layout.content
        val data = JSONObject(layoutContent)

        data.getString("source")

        (itemView as MaterialCardView).strokeColor = ZDThemeUtil.getColor(
            if (chatLayout.isSelected) ZDThemeUtil.ZDColorEnum.COLOR_ACCENT else ZDThemeUtil.ZDColorEnum.FORM_FIELD_BORDER
        )
        (itemView as MaterialCardView).strokeWidth = 3
        (itemView as MaterialCardView).isClickable = messageModel.isClickable
        isReply = data.getString("action") == "REPLY"

        if(isReply) {
            // A skipped message shows nothing checked even when the option is selected, but the
            // label and color still follow isSelected alone. For example, an option that is
            // selected and skipped gives an unchecked button labelled SELECTED in the accent
            // color.
            val isChecked = chatLayout.isSelected && !ZDSkipUtil.isSkipped(messageModel)
            radioButton.isChecked = isChecked
            radioButton.isEnabled = messageModel.isClickable
            radioButton.isClickable = messageModel.isClickable
            radioButton.text = if (chatLayout.isSelected) { ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.SELECTED)
            } else { ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.SELECT) }
            radioButton.setTextColor(if (chatLayout.isSelected) { ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT)
            } else { ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_SECONDARY) })
        }else{
            val isChecked = chatLayout.isSelected && !ZDSkipUtil.isSkipped(messageModel)
            checkBox.isChecked = isChecked
            checkBox.isEnabled = messageModel.isClickable
            checkBox.isClickable = messageModel.isClickable
            checkBox.text = if (chatLayout.isSelected) { ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.SELECTED)
            } else { ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.SELECT) }
            checkBox.setTextColor(if (chatLayout.isSelected) { ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT)
            } else { ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_SECONDARY) })
        }

        // A non-clickable message hides both controls. Otherwise the current mode shows its own
        // control and hides the other one, so a recycled holder that switches mode does not keep
        // the old control visible.
        if(messageModel.isClickable.not()){
            selectionComponent.visibility = View.GONE
        }else{
            if(isReply){
                selectionComponent.visibility = View.VISIBLE
                radioButton.visibility = View.VISIBLE
                checkBox.visibility = View.GONE
            }else{
                selectionComponent.visibility = View.VISIBLE
                checkBox.visibility = View.VISIBLE
                radioButton.visibility = View.GONE
            }

        }

        // The image is looked up at filesDir/<appId>/<layout id>; for appId "a1" and id "7" the
        // path is filesDir/a1/7. If there is no such file, nothing is loaded and the image view
        // keeps its current content.
        val appIdFolder = File(itemView.context.filesDir.absolutePath, messageModel.message.chat.appId)
        val imageFile = File(appIdFolder.absolutePath, layout.id)
        if (imageFile.exists()) {
            val imageUrl = imageFile.absolutePath
            // RESOURCE caches the decoded, transformed image on disk. FitCenter runs before
            // RoundedCorners(18), so the corners are rounded on the already fitted bitmap.
            Glide.with(imageView).load(imageUrl).apply (
                RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                )
                .transform(FitCenter(), RoundedCorners(18))
                .listener(ImageLoadListener(this)).into(imageView)
            loader.visibility = View.GONE
        }
    }

    /**
     * A tap on the card first sends OpenDetailView and then dispatches a selection, so it both
     * opens the detail view and selects the option.
     */
    private fun onDetailClick(selectionItemHolder: SelectionItemHolder,messageModel: NewChatModel, layoutDetail: Layout,isDupeMessage:Boolean, view: View) {
        // The adapter position is shifted down by one for a duplicated message: position 5 with
        // isDupeMessage true sends 4, and otherwise sends 5.
        selectionItemHolder.actionListener.onAction(
            ZDChatAction.OpenDetailView(
                messageModel.message.chat.sessionId,
                messageModel.message.chat.messageId,
                layoutDetail.type,
                absoluteAdapterPosition.minus(if(isDupeMessage)1 else 0),
                messageModel.isClickable
            )
        )
        ChatSelectionDispatcher.dispatchSelection(selectionItemHolder.actionListener,messageModel, selectionItemHolder.layout, selectionItemHolder.chatLayout)
    }

    private fun onItemClick(selectionItemHolder: SelectionItemHolder,messageModel: NewChatModel, view: View) {
        // Dispatches only while the button is in the pressed state, so clicks that come without a
        // touch are ignored.
        if (view.isPressed)
            ChatSelectionDispatcher.dispatchSelection(selectionItemHolder.actionListener,messageModel, selectionItemHolder.layout, selectionItemHolder.chatLayout)
    }

    private fun onCheckChanged(selectionItemHolder: SelectionItemHolder,messageModel: NewChatModel, buttonView: CompoundButton, isChecked: Boolean) {
        if (buttonView.isPressed)
            ChatSelectionDispatcher.dispatchSelection(selectionItemHolder.actionListener,messageModel, selectionItemHolder.layout, selectionItemHolder.chatLayout)
    }
}
