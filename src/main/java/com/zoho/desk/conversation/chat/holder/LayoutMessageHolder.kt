/*
 * Renders a message built from layout entries. It shows a column list of items, submit and skip
 * buttons, and an optional text or HTML block inside a bubble. bindContent resets every child view
 * and rebuilds the adapter and buttons from message.layouts. updateLayouts runs on payload rebinds
 * and refreshes only the adapter data, the buttons and the date. For clickable models, each submit
 * button sends a ZDValidInputQuery to actionListener together with a ButtonStateBinder that wraps
 * the button, and a "View all" link opens ZDViewAllActivity for the message.
 */
package com.zoho.desk.conversation.chat.holder

import android.content.Intent
import android.graphics.Color
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.TextUtilsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.ZDEditorUtils
import com.zoho.desk.conversation.ZDRichTextEditor
import com.zoho.desk.conversation.chat.ZDChatQuery
import com.zoho.desk.conversation.chat.adapter.ZDNewColumnAdapter
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.desk.conversation.chat.holder.view.ButtonFactory
import com.zoho.desk.conversation.chat.util.BubbleUtil
import com.zoho.desk.conversation.chat.util.MessageLayoutUtil
import com.zoho.desk.conversation.chat.util.SubmitButtons
import com.zoho.desk.conversation.chat.util.ZDSkipUtil
import com.zoho.desk.conversation.chat.util.ZDUtil
import com.zoho.desk.conversation.detail.ZDViewAllActivity
import com.zoho.desk.conversation.util.ZDColorUtil
import com.zoho.desk.conversation.util.ZDResourceUtil
import com.zoho.desk.conversation.util.ZDResourceUtil.ZDResourceName
import com.zoho.desk.conversation.util.ZDUIUtil
import com.zoho.gc.gc_base.ZDThemeUtil
import com.zoho.gc.gc_base.ZDThemeUtil.ZDColorEnum
import org.json.JSONObject

class LayoutMessageHolder(
    view: View,
    actionListener: ZDChatActionsInterface
) : ChatMessageHolder(view, actionListener) {

    private val columnList: RecyclerView = itemView.findViewById(R.id.column_list)
    /**
     * Replaced with a new instance on every full bind. updateLayouts reuses whichever instance is
     * current.
     */
    private var columnAdapter: ZDNewColumnAdapter =
        ZDNewColumnAdapter(actionListener)

    private val buttonContainer: LinearLayout =
        itemView.findViewById(R.id.button_container)

    /**
     * The base class's bottom sheet is therefore attached to this ConstraintLayout.
     */
    override fun getContainer(): ViewGroup =
        container2

    /**
     * Calls super explicitly because the override above would return this property while it is
     * still unset during construction. The cast requires the container in the item layout to be a
     * ConstraintLayout.
     */
    private val container2: ConstraintLayout =
        super.getContainer() as ConstraintLayout

    private val viewAllView: TextView = itemView.findViewById(R.id.view_all)
    private val multiSelectHint: TextView =
        itemView.findViewById(R.id.multi_select_hint)

    private val textView: TextView = itemView.findViewById(R.id.text_view)
    private val editor: ZDRichTextEditor = itemView.findViewById(R.id.message)
    private val textGroup: LinearLayout = itemView.findViewById(R.id.text_group)

    /**
     * These labels do not depend on the message, so they are set once per holder rather than on
     * every bind.
     */
    init {
        viewAllView.text =
            ZDResourceUtil.renderLabel(ZDResourceName.VIEW_ALL)
        viewAllView.setTextColor(
            ZDThemeUtil.getColor(ZDColorEnum.COLOR_ACCENT)
        )

        // The click handler reads the holder's model when tapped, so it always uses the message
        // currently bound.
        viewAllView.setOnClickListener {
            onViewAllClick(this, view, it)
        }

        multiSelectHint.text =
            ZDResourceUtil.renderLabel(ZDResourceName.MULTI_SELECTION)

        multiSelectHint.setTextColor(
            ZDThemeUtil.getColor(ZDColorEnum.TEXT_COLOR_SECONDARY)
        )

        multiSelectHint.visibility = View.GONE
        multiSelectHint.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.zd_info, 0, 0, 0
        )

        ZDUIUtil.setTextViewDrawableColor(
            multiSelectHint,
            ZDThemeUtil.getColor(ZDColorEnum.TEXT_COLOR_SECONDARY)
        )

        // The editor takes its bubble direction and colours from ColorEditorListener.
        editor.setOnEditListener(ColorEditorListener(editor))
    }

    override fun bindContent() {
        val messageModel = messageModel
        val message = messageModel.message

        // Holders are reused, so each bind first hides everything. Only the layout types present
        // turn parts back on.
        textView.visibility = View.GONE
        editor.visibility = View.GONE
        textGroup.visibility = View.GONE
        multiSelectHint.visibility = View.GONE

        container2.background = null
        editor.setBackgroundColor(Color.TRANSPARENT)

        buttonContainer.removeAllViews()

        // A new adapter for each bind means no items from the previously bound message remain in
        // the list.
        columnAdapter = ZDNewColumnAdapter(actionListener, false)
        columnList.adapter = columnAdapter
        columnList.layoutManager =
            LinearLayoutManager(itemView.context, LinearLayoutManager.VERTICAL, false)

        val chat = message.chat
        val layouts = message.layouts
        val chatLayouts = message.chatLayouts

        columnList.visibility =
            if (layouts.isEmpty()) View.GONE else View.VISIBLE

        // Each layout's content must be valid JSON, or the constructor throws. A SELECT action
        // shows the hint and a REPLY action hides it, and the last matching layout wins. For
        // example, SELECT followed by REPLY leaves the hint hidden.
        layouts.forEach {
            val jsonObject = JSONObject(it.content)
            when {
                jsonObject.has("action") &&
                        jsonObject.getString("action") == "REPLY" ->
                    multiSelectHint.visibility = View.GONE

                jsonObject.has("action") &&
                        jsonObject.getString("action") == "SELECT" ->
                    multiSelectHint.visibility = View.VISIBLE
            }
        }

        // The button row shows only when there are at least two layouts. A message whose only
        // layout is a SUBMIT gets its button built, but the row stays hidden.
        buttonContainer.visibility =
            if (layouts.size > 1) View.VISIBLE else View.GONE

        val lay = LayoutInflater.from(itemView.context)
        // Only the LAYOUT type fills the adapter, applies the bubble and builds buttons. Other
        // types keep the reset state, apart from the hint and the column list visibility set
        // above.
        if (chat.type == "LAYOUT") {
            columnAdapter.submitData(messageModel)
            BubbleUtil.applyBubbleBackground(
                messageModel,
                container2,
                ZDThemeUtil.getColor(ZDColorEnum.LEFT_BUBBLE_COLOR)
            )

            layouts.forEach {
                when (it.type) {
                    "SUBMIT" -> {
                        val button =
                            ButtonFactory.createSubmitButton(
                                lay,
                                it,
                                buttonContainer
                            )

                        // The input check is only requested for clickable models. Its answer goes
                        // to the ButtonStateBinder wrapping this button.
                        if (messageModel.isClickable) {
                            val submitChat = messageModel.message.chat
                            actionListener.onDataFetch(
                                ZDChatQuery.ZDValidInputQuery(
                                    submitChat.sessionId,
                                    submitChat.messageId
                                ),
                                ButtonStateBinder(button)
                            )
                        }

                        // Gets every layout and chat layout, not just this entry.
                        SubmitButtons.bindSubmitButton(
                            button,
                            messageModel,
                            layouts,
                            chatLayouts,
                            actionListener
                        )
                    }

                    "BUTTON" ->
                        if (it.id == "Skip")
                            // Only a BUTTON whose id is exactly "Skip" produces a view. Other
                            // BUTTON layouts add nothing.
                            ZDSkipUtil.skipButton(
                                ButtonFactory.createSkipButton(
                                    lay, it, buttonContainer
                                ),
                                messageModel,
                                it,
                                actionListener
                            )

                    "TEXT" -> {
                        // If both TEXT and HTML layouts are present, whichever comes later in the
                        // list decides whether textView or the editor stays visible.
                        textGroup.visibility = View.VISIBLE
                        textView.visibility = View.VISIBLE
                        editor.visibility = View.GONE

                        val textObject = JSONObject(it.content)
                        // Links inside the spanned text go to TextLinkHandler instead of being
                        // inert.
                        textView.movementMethod =
                            ZDUtil.TextMovementMethod(TextLinkHandler(textView))
                        textView.setTextColor(
                            ZDThemeUtil.getColor(ZDColorEnum.TEXT_COLOR_PRIMARY)
                        )
                        // Trimming removes the whitespace and line breaks that block tags leave at
                        // the edges. The text stays spannable, so the link handling keeps working.
                        textView.setText(
                            Html.fromHtml(textObject.getString("text"), 0).trim(),
                            TextView.BufferType.SPANNABLE
                        )
                        BubbleUtil.applyBubbleBackground(
                            messageModel,
                            textView,
                            ZDThemeUtil.getColor(ZDColorEnum.LEFT_BUBBLE_COLOR)
                        )
                    }

                    "HTML" -> {
                        val htmlObject = JSONObject(it.content)
                        textGroup.visibility = View.VISIBLE
                        textView.visibility = View.GONE
                        editor.visibility = View.VISIBLE

                        // Wrap the text in a link when both text and source are given
                        editor.setContent(
                            if (htmlObject.has("text") && htmlObject.has("source")) {
                                // Escaping stops quotes or angle brackets in either value from
                                // breaking the tag. For example, "a<b" becomes "a&lt;b". A layout
                                // with no "source" key throws JSONException.
                                val text = Html.escapeHtml(htmlObject.getString("text"))
                                val source = Html.escapeHtml(htmlObject.getString("source"))
                                "<a href=\"" + source + "\">" + text + "</a>"
                            } else {
                                // When there is no text, the source string itself is passed to the
                                // editor unescaped.
                                htmlObject.getString("source")
                            }
                        )
                    }
                }
            }
        }

        viewAllView.visibility =
            if (MessageLayoutUtil.isRichMessage(message))
                View.VISIBLE else View.GONE

        // Overrides the base rule (isBottom or skipped). In a full bind this runs last, so a
        // skipped, non-bottom message has no time shown.
        dateView.visibility =
            if (messageModel.isBottom) View.VISIBLE else View.GONE
    }

    /**
     * Unlike bindContent, this keeps the existing adapter instance, text views and bubble, and
     * only rebuilds the adapter data and buttons.
     */
    override fun updateLayouts() {
        val messageModel = messageModel
        val layouts = messageModel.message.layouts
        val chatLayouts = messageModel.message.chatLayouts

        if (messageModel.message.chat.type == "LAYOUT") {
            columnAdapter.submitData(messageModel)
            val inflater = LayoutInflater.from(itemView.context)
            // Cleared first so repeated payload rebinds do not stack duplicate buttons.
            buttonContainer.removeAllViews()

            layouts.forEach {
                when (it.type) {
                    "SUBMIT" -> {
                        val button =
                            ButtonFactory.createSubmitButton(
                                inflater,
                                it,
                                buttonContainer
                            )

                        if (messageModel.isClickable) {
                            val message = messageModel.message.chat
                            actionListener.onDataFetch(
                                ZDChatQuery.ZDValidInputQuery(
                                    message.sessionId,
                                    message.messageId
                                ),
                                ButtonStateBinder(button)
                            )
                        }

                        SubmitButtons.bindSubmitButton(
                            button,
                            messageModel,
                            layouts,
                            chatLayouts,
                            actionListener
                        )
                    }

                    "BUTTON" ->
                        if (it.id == "Skip")
                            ZDSkipUtil.skipButton(
                                ButtonFactory.createSkipButton(
                                    inflater, it, buttonContainer
                                ),
                                messageModel,
                                it,
                                actionListener
                            )
                }
            }
        }

        // In the payload path, bindSenderAndAvatar runs after this and sets the date visibility
        // again.
        dateView.visibility =
            if (messageModel.isBottom) View.VISIBLE else View.GONE
    }

    /**
     * Supplies the editor with the bubble side and RGBA colour strings taken from the current
     * theme.
     */
    class ColorEditorListener(
        val editor: ZDRichTextEditor
    ) : ZDEditorUtils.EditorListener {

        /**
         * The locale layout direction is 0 for left-to-right, so those locales get "left" and
         * right-to-left locales get "right".
         */
        override fun bubbleDirection() =
            if (TextUtilsCompat.getLayoutDirectionFromLocale(
                    editor.resources.configuration.locale
                ) == 0
            ) "left" else "right"

        override fun showMoreTextColor() =
            ZDColorUtil.getColorStringRGBA(ZDThemeUtil.getColor(ZDColorEnum.COLOR_ACCENT))

        override fun editorTextColor() =
            ZDColorUtil.getColorStringRGBA(ZDThemeUtil.getColor(ZDColorEnum.TEXT_COLOR_PRIMARY))

        /**
         * Colour 0 has zero alpha, which matches the transparent background bindContent gives the
         * editor.
         */
        override fun bubbleBackground() = ZDColorUtil.getColorStringRGBA(0)
    }

    companion object {
        /**
         * Passes the bound message's id and its already-narrowed clickable flag to the activity as
         * intent extras.
         */
        fun onViewAllClick(
            holder: LayoutMessageHolder,
            root: View,
            view: View
        ) {
            val message = holder.messageModel.message
            val intent =
                Intent(root.context, ZDViewAllActivity::class.java)

            intent.putExtra("messageId", message.chat.messageId)
            intent.putExtra(
                "isClickable",
                holder.messageModel.isClickable
            )

            root.context.startActivity(intent)
        }
    }
}
