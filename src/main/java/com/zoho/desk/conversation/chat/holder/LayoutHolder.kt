/*
 * Renders LAYOUT messages, whose items are either TEXT, shown as formatted HTML in a TextView, or
 * HTML, loaded into a rich text editor. bindContent first hides both views and clears backgrounds
 * so a recycled holder starts blank, then walks the layouts. Each item sets which view is visible,
 * so when there are several items the last one decides. RichEditorListener gives the editor theme
 * colours as RGBA strings and picks the bubble side from the locale.
 */
package com.zoho.desk.conversation.chat.holder

import android.graphics.Color
import android.text.Html
import android.util.LayoutDirection
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.TextUtilsCompat
import androidx.core.view.isVisible
import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.ZDEditorUtils
import com.zoho.desk.conversation.ZDRichTextEditor
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.desk.conversation.chat.util.BubbleUtil
import com.zoho.desk.conversation.chat.util.ZDUtil
import com.zoho.desk.conversation.util.ZDColorUtil
import com.zoho.gc.gc_base.ZDThemeUtil
import org.json.JSONObject
import java.util.Locale

class LayoutHolder(
    view: View,
    actionListener: ZDChatActionsInterface,
) : ChatMessageHolder(view, actionListener) {

    /**
     * Cast at construction, so a container that is not a ConstraintLayout throws
     * ClassCastException; getContainer returns this field.
     */
    val layoutContainer = super.getContainer() as ConstraintLayout
    val textView: TextView = itemView.findViewById(R.id.text_view)
    val richEditor: ZDRichTextEditor = itemView.findViewById(R.id.message)

    init {
        // The editor asks this listener for its colours and direction; it is attached once per
        // holder.
        richEditor.setOnEditListener(RichEditorListener(richEditor))
    }

    override fun getContainer(): ViewGroup = layoutContainer

    class RichEditorListener(private val editor: ZDRichTextEditor) :
        ZDEditorUtils.EditorListener {

        override fun editorTextColor(): String {
            return ZDColorUtil.getColorStringRGBA(
                ZDThemeUtil.getColor(
                    ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY
                )
            )
        }

        override fun bubbleBackground(): String {
            return ZDColorUtil.getColorStringRGBA(
                ZDThemeUtil.getColor(
                    ZDThemeUtil.ZDColorEnum.LEFT_BUBBLE_COLOR
                )
            )
        }

        /**
         * Left-to-right locales give "left" and right-to-left ones, such as Arabic, give "right".
         */
        override fun bubbleDirection(): String {
            val locale: Locale = editor.resources.configuration.locale
            val isLeft =
                TextUtilsCompat.getLayoutDirectionFromLocale(locale) == LayoutDirection.LTR
            return if (isLeft) "left" else "right"
        }

        override fun showMoreTextColor(): String {
            return ZDColorUtil.getColorStringRGBA(
                ZDThemeUtil.getColor(
                    ZDThemeUtil.ZDColorEnum.COLOR_ACCENT
                )
            )
        }
    }

    override fun bindContent() {
        textView.isVisible = false
        richEditor.isVisible = false
        layoutContainer.background = null
        richEditor.setBackgroundColor(Color.TRANSPARENT)

        val model = messageModel
        val message = model.message
        val chat = message.chat
        val layouts = message.layouts

        if (chat.type == "LAYOUT") {
            textView.setBackgroundColor(
                ZDThemeUtil.getColor(
                    ZDThemeUtil.ZDColorEnum.LEFT_BUBBLE_COLOR
                )
            )
            // Non-LAYOUT chats leave both views hidden, and layout types other than TEXT and HTML
            // are ignored.
            layouts.forEach { layout ->
                when (layout.type) {
                    "TEXT" -> {
                        textView.isVisible = true
                        richEditor.isVisible = false
                        // The content must be JSON with a text field; malformed JSON or a missing
                        // field throws JSONException out of bind.
                        val json = JSONObject(layout.content)
                        textView.movementMethod =
                            ZDUtil.LinkClickMovementMethod(LinkClickListener(textView))
                        textView.setTextColor(
                            ZDThemeUtil.getColor(
                                ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY
                            )
                        )
                        // Parses in legacy HTML mode, then trim strips leading and trailing
                        // whitespace, such as the newlines a closing paragraph leaves.
                        val spanned = Html.fromHtml(json.getString("text"), Html.FROM_HTML_MODE_LEGACY)
                        textView.setText(spanned.trim(), TextView.BufferType.SPANNABLE)

                        BubbleUtil.applyBubbleBackground(
                            model,
                            textView,
                            ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.LEFT_BUBBLE_COLOR)
                        )
                    }

                    "HTML" -> {
                        val json = JSONObject(layout.content)
                        textView.isVisible = false
                        richEditor.isVisible = true

                        // With both text and source present, the text becomes a link to source:
                        // text Help with source x gives <a href=x>Help</a>. Otherwise source alone
                        // is the content.
                        val text =
                            if (json.has("text") && json.has("source")) {
                                val t = json.getString("text")
                                val link = json.getString("source")
                                "<a href=$link>$t</a>"
                            } else {
                                json.getString("source")
                            }
                        richEditor.setContent(text)
                    }
                }
            }
        }
        // bind calls updateHeader after this, which sets the date's visibility again and also
        // shows it for skipped messages.
        dateView.isVisible = model.isBottom
    }

    /**
     * Shows the date only on the bottom message of a group.
     */
    override fun updateLayouts() {
        dateView.isVisible = messageModel.isBottom
    }

}
