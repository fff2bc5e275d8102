/*
 * Shows an article link button with thumbs-up and thumbs-down controls for a chat message, and
 * sends OpenKbWithUrl or RateArticle actions to the listener. bindLayout styles the controls and
 * wires the link. It then calls restoreRating to rebuild the thumbs state from the message's
 * REACTION meta entry, wires the rating clicks and sets the help label. bind swaps in a new model
 * and reruns only restoreRating. The rating state lives in the views' clickable, enabled and
 * selected flags plus reactionRating.
 */
package com.zoho.desk.conversation.chat.holder.columnholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.chat.NewChatModel
import com.zoho.desk.conversation.chat.ZDChatAction
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.desk.conversation.chat.util.BubbleDrawables
import com.zoho.desk.conversation.pojo.Layout
import com.zoho.desk.conversation.util.ZDResourceUtil.ZDResourceName.IS_HELPFUL
import com.zoho.desk.conversation.util.ZDResourceUtil.ZDResourceName.THANKS_FOR_RATING
import com.zoho.desk.conversation.util.ZDResourceUtil.renderLabel
import com.zoho.desk.conversation.util.ZDUIUtil
import com.zoho.gc.gc_base.ZDThemeUtil
import com.zoho.gc.gc_base.ZDThemeUtil.ZDColorEnum.COLOR_ACCENT
import com.zoho.gc.gc_base.ZDThemeUtil.ZDColorEnum.COLOR_ON_PRIMARY
import com.zoho.gc.gc_base.ZDThemeUtil.ZDColorEnum.TERTIARY_BACKGROUND
import com.zoho.gc.gc_base.ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY
import org.json.JSONArray
import org.json.JSONObject

internal class RatingViewHolder(
    var messageModel: NewChatModel,
    view: View,
    val actionListener: ZDChatActionsInterface

) : RecyclerView.ViewHolder(view) {

    val button = itemView.findViewById<MaterialButton>(R.id.button)
    val helpText = itemView.findViewById<TextView>(R.id.help)
    val upButton = itemView.findViewById<ImageView>(R.id.up)
    val downButton = itemView.findViewById<ImageView>(R.id.down)
    /**
     * -1 means no stored reaction; restoreRating maps 0 to the down state and 1 to the up state.
     */
    var reactionRating: Int = -1

    init {
        button.rippleColor = null
        button.cornerRadius = 15
        button.setBackgroundColor(ZDThemeUtil.getColor(TERTIARY_BACKGROUND))
        button.iconTint = ZDUIUtil.getTintColorList(
            ZDThemeUtil.getColor(
                COLOR_ACCENT
            )
        )
    }

    /**
     * Meta is read as a JSON array of objects with "name" and "value"; the first REACTION entry
     * wins. Bad JSON or a non-numeric value is swallowed and leaves reactionRating at -1.
     */
    fun restoreRating() {
        // Restores the rating from the chat metadata
        reactionRating = -1
        // RecyclerView reuses this holder's views, so every flag is reset to unrated before meta
        // is read; otherwise a previous row's rating would show.
        helpText.text = renderLabel(IS_HELPFUL)
        upButton.isClickable = true
        upButton.isEnabled = true
        upButton.isSelected = false
        downButton.isClickable = true
        downButton.isEnabled = true
        downButton.isSelected = false
        val chat = messageModel.message.chat
        if (chat.meta.isNotEmpty()) {
            try {
                val metaData = JSONArray(chat.meta)
                for (i in 0 until metaData.length()) {
                    val metaObject = metaData.getJSONObject(i)
                    // A missing "name" or "value" key, or a non-object entry, throws inside the
                    // try, which ends the whole scan, not just that entry.
                    if (metaObject["name"].toString() == "REACTION") {
                        // Assigned only after toInt succeeds, so "value":"abc" leaves -1 and
                        // "value":"1" gives 1. Other numbers are kept but match no branch below,
                        // so the controls stay unrated.
                        reactionRating = metaObject.getString("value").toInt()
                        break
                    }
                }
            } catch (ex: Exception) {
                //Invalid meta
            }

        }

        when (reactionRating) {
            0 -> {
                helpText.text = renderLabel(THANKS_FOR_RATING)
                upButton.isClickable = false
                upButton.isEnabled = false
                downButton.isClickable = false
                // Down stays enabled so its selected look still shows, while up is disabled to
                // block a second rating; case 1 mirrors this with the roles swapped.
                downButton.isSelected = true
            }
            1 -> {

                helpText.text = renderLabel(THANKS_FOR_RATING)
                downButton.isClickable = false
                downButton.isEnabled = false
                upButton.isClickable = false
                upButton.isSelected = true
            }

        }
    }

    fun bindLayout(layoutDetail: Layout) {
        val chat = messageModel.message.chat
        val content = JSONObject(layoutDetail.content)
        val source = content.getString("source")
        val text = content.getString("text")

        // Both icons get the same three theme colors before restoreRating sets their selected
        // flags.
        BubbleDrawables.setSelectableStrokeBackground(
            ZDThemeUtil.getColor(TERTIARY_BACKGROUND),
            ZDThemeUtil.getColor(COLOR_ON_PRIMARY),
            ZDThemeUtil.getColor(COLOR_ACCENT),
            upButton
        )

        BubbleDrawables.setSelectableStrokeBackground(
            ZDThemeUtil.getColor(TERTIARY_BACKGROUND),
            ZDThemeUtil.getColor(COLOR_ON_PRIMARY),
            ZDThemeUtil.getColor(COLOR_ACCENT),
            downButton
        )

        button.setTextColor(ZDThemeUtil.getColor(COLOR_ACCENT))
        button.text = text
        button.setOnClickListener {
            actionListener.onAction(
                ZDChatAction.OpenKbWithUrl(
                    chat.sessionId,
                    chat.messageId,
                    source,
                )
            )
        }

        restoreRating()

        // The lambda parameter shadows the button field and is the tapped upButton. The views lock
        // before the action is sent, giving the same state restoreRating builds for a stored 1.
        upButton.setOnClickListener { button ->
            helpText.text = renderLabel(THANKS_FOR_RATING)
            downButton.isClickable = false
            downButton.isEnabled = false

            button.isClickable = false
            button.isSelected = true
            hashMapOf(
                "rating" to "up"
            )
            actionListener.onAction(
                ZDChatAction.RateArticle(
                    chat.sessionId,
                    chat.messageId,
                    "up"
                )
            )
        }

        // Mirror of the up handler: it locks upButton, sends "down" and matches the state for a
        // stored 0.
        downButton.setOnClickListener { button ->

            helpText.text = renderLabel(THANKS_FOR_RATING)
            upButton.isClickable = false
            upButton.isEnabled = false

            button.isClickable = false
            button.isSelected = true
            hashMapOf(
                "rating" to "down"
            )
            actionListener.onAction(
                ZDChatAction.RateArticle(
                    chat.sessionId,
                    chat.messageId,
                    "down"
                )
            )
        }

        helpText.setTextColor(ZDThemeUtil.getColor(TEXT_COLOR_PRIMARY))
        // The label is set again from meta alone. An empty string, "[]" or invalid JSON gives
        // IS_HELPFUL, and any array with at least one entry gives THANKS_FOR_RATING, whatever that
        // entry's name.
        helpText.text = when {
            chat.meta.isEmpty() -> renderLabel(IS_HELPFUL)
            else -> try {
                val metaData = JSONArray(chat.meta)
                when {
                    metaData.length() == 0 -> renderLabel(IS_HELPFUL)
                    metaData.length() > 0 -> renderLabel(THANKS_FOR_RATING)
                    else -> renderLabel(IS_HELPFUL)
                }

            } catch (ex: Exception) {
                renderLabel(IS_HELPFUL)

            }

        }
    }

    /**
     * layoutDetail is not read here; the link text, source and click listeners stay as the last
     * bindLayout set them.
     */
    fun bind(messageModel: NewChatModel, layoutDetail: Layout) {
        this.messageModel = messageModel
        restoreRating()
    }
}
