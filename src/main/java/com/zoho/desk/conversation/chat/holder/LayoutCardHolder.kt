/*
 * Binds a LAYOUT chat message into a card bubble. The message model is handed to
 * ZDNewColumnAdapter, which backs a ViewPager2 whose page dots come from a TabLayout. TEXT or HTML
 * layouts fill the text group, and SUBMIT and Skip layouts become buttons in buttonContainer.
 * bindContent resets every view a recycled holder may still show and then calls renderLayouts.
 * updateLayouts is the lighter refresh that only resubmits pager data and rebuilds the buttons.
 * Both call scrollToSelected, which moves the pager to the selected entry unless the message
 * offers a SELECT action.
 */
package com.zoho.desk.conversation.chat.holder

import android.app.Activity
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
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.ZDEditorUtils
import com.zoho.desk.conversation.ZDRichTextEditor
import com.zoho.desk.conversation.chat.NewChatModel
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
import com.zoho.desk.conversation.pojo.ChatLayout
import com.zoho.desk.conversation.util.ZDColorUtil
import com.zoho.desk.conversation.util.ZDResourceUtil
import com.zoho.desk.conversation.util.ZDUIUtil
import com.zoho.gc.gc_base.ZDThemeUtil
import org.json.JSONObject

class LayoutCardHolder(view: View,actionListener: ZDChatActionsInterface):ChatMessageHolder(view,actionListener) {
    val pagerView: ViewPager2 = itemView.findViewById(R.id.card_pager)
    /**
     * One adapter lives as long as the holder; bindContent reattaches it to the pager, and each
     * render or refresh resubmits the current model.
     */
    private val columnAdapter = ZDNewColumnAdapter(actionListener)
    private val buttonContainer: LinearLayout = itemView.findViewById(R.id.button_container)
    /**
     * Fetched once from the parent and cast, so the parent's container must be a ConstraintLayout
     * or construction throws ClassCastException.
     */
    private val cardContainer = super.getContainer() as ConstraintLayout
    private var viewAllText: TextView = itemView.findViewById(R.id.view_all)
    private var multiSelectHint: TextView = itemView.findViewById(R.id.multi_select_hint)
    private var textView = itemView.findViewById<TextView>(R.id.text_view)
    private var richTextEditor = itemView.findViewById<ZDRichTextEditor>(R.id.message)
    private var pagerDots: TabLayout = itemView.findViewById(R.id.pager_dots)
    private var textGroup: LinearLayout = itemView.findViewById(R.id.text_group)
    /**
     * Kept so the previous mediator can be detached before a new one is attached on each render.
     */
    private var tabMediator: TabLayoutMediator? = null

    init {
        viewAllText.text = ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.VIEW_ALL)
        viewAllText.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT))
        // messageModel is read at click time, so the activity receives the id and clickability of
        // whichever message is bound when tapped.
        viewAllText.setOnClickListener {
            val message = messageModel.message
            val intent = Intent(view.context, ZDViewAllActivity::class.java)
            intent.putExtra("messageId", message.chat.messageId)
            intent.putExtra("isClickable", messageModel.isClickable)
            view.context.startActivity(intent)
        }
        multiSelectHint.text = ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.MULTI_SELECTION)
        multiSelectHint.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_SECONDARY))
        // Hidden by default; renderLayouts shows it only when the deciding layout's action is
        // SELECT.
        multiSelectHint.visibility = View.GONE
        multiSelectHint.setCompoundDrawablesWithIntrinsicBounds(R.drawable.zd_info, 0, 0, 0)
        ZDUIUtil.setTextViewDrawableColor(multiSelectHint,ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_SECONDARY))

        // Registered once; the listener supplies colours and direction to the editor for every
        // later bind.
        richTextEditor.setOnEditListener(EditorListenerImpl(richTextEditor))
    }


    /**
     * Mostly switches views on and appends buttons without clearing them, so callers must reset
     * the views first, as bindContent does.
     */
    fun renderLayouts(newChatModel: NewChatModel) {
        val message = newChatModel.message
        val chat = message.chat
        val layouts = message.layouts
        val chatLayouts = message.chatLayouts
        val context = itemView.context
        // The jump is posted, so it takes effect only after this method returns.
        scrollToSelected(messageModel)

        // The last layout carrying an action decides the hint: actions [SELECT, REPLY] leave it
        // hidden, [REPLY, SELECT] show it, and layouts without an action change nothing.
        layouts.forEach { ly ->
            val obj = JSONObject(ly.content)
            if (obj.has("action") && obj.getString("action") == "REPLY") {
                multiSelectHint.visibility = View.GONE
            } else if (obj.has("action") && obj.getString("action") == "SELECT") {
                multiSelectHint.visibility = View.VISIBLE
            }
        }

        // Depends only on the layout count: two layouts show the container, a single layout keeps
        // it gone.
        buttonContainer.visibility = if (layouts.size > 1) View.VISIBLE else View.GONE
        val layoutInflater = LayoutInflater.from(context)
        // For any other chat type the pager, text group and buttons stay as bindContent reset
        // them.
        if (chat.type == "LAYOUT") {
            columnAdapter.submitData(newChatModel)
            // One page hides the dots; two or more show them.
            pagerDots.visibility = if (columnAdapter.itemCount > 1) View.VISIBLE else View.GONE
            // The tabs only serve as page dots, so they need no configuration
            tabMediator?.detach()
            // Detaching first unhooks the old mediator from the pager; otherwise each rebind would
            // leave another mediator syncing the same tabs.
            tabMediator = TabLayoutMediator(pagerDots, pagerView) { _, _ ->
            }.also { it.attach() }

            // The whole card gets the left-bubble colour, the same colour a TEXT layout's view
            // receives below.
            BubbleUtil.applyBubbleBackground(
                newChatModel, cardContainer,
                ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.LEFT_BUBBLE_COLOR)
            )

            // Layouts are handled in list order, so buttons appear in the order their SUBMIT and
            // Skip layouts occur; unlisted types are ignored here.
            layouts.forEach { ly ->
                when (ly.type) {
                    "TEXT" -> {
                        textGroup.visibility = View.VISIBLE
                        textView.visibility = View.VISIBLE
                        richTextEditor.visibility = View.GONE
                        val obj = JSONObject(ly.content)
                        textView.movementMethod = ZDUtil.LinkClickMovementMethod(LinkClickListenerImpl(textView))
                        textView.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY))

                        // Legacy parsing turns markup into spans; trimming drops leading and
                        // trailing whitespace, such as the newlines that block tags leave behind.
                        val fromHtml = Html.fromHtml(obj.getString("text"),Html.FROM_HTML_MODE_LEGACY)
                        // Stored as SPANNABLE so the link movement method set above works on the
                        // spans.
                        textView.setText(fromHtml.trim(),TextView.BufferType.SPANNABLE)
                        BubbleUtil.applyBubbleBackground(
                            newChatModel, textView,
                            ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.LEFT_BUBBLE_COLOR)
                        )
                    }

                    "HTML" -> {
                        val obj = JSONObject(ly.content)
                        textGroup.visibility = View.VISIBLE
                        textView.visibility = View.GONE
                        richTextEditor.visibility = View.VISIBLE
                        var content: String
                        // Example: text "Docs" and source "page" give <a href=page>Docs</a>; with
                        // only a source, the source itself is the content, and a missing source
                        // makes getString throw JSONException.
                        if (obj.has("text") && obj.has("source")) {
                            content = obj.getString("text")
                            val source = obj.getString("source")
                            content = "<a href=$source>$content</a>"
                        } else {
                            content = obj.getString("source")
                        }
                        richTextEditor.content = content
                    }

                    "BUTTON" -> {
                        // Only a button whose id is exactly Skip is rendered; any other BUTTON
                        // layout adds nothing.
                        if (ly.id == "Skip") {
                            val skipButton = ButtonFactory.createSkipButton(layoutInflater, ly, buttonContainer)
                            ZDSkipUtil.skipButton(
                                skipButton,
                                messageModel,
                                ly,
                                actionListener
                            )
                        }
                    }

                    "SUBMIT" -> {
                        val submitButton = ButtonFactory.createSubmitButton(layoutInflater, ly, buttonContainer)
                        // The validity query is sent only for clickable messages; its callback
                        // later enables or disables the button and recolours it.
                        if (messageModel.isClickable) {
                            val chatData = messageModel.message.chat
                            actionListener.onDataFetch(ZDChatQuery.ZDValidInputQuery(chatData.sessionId, chatData.messageId),
                                ValidityCallback(submitButton))
                        }
                        // Receives every layout and chat layout of the message, not only this
                        // SUBMIT layout.
                        SubmitButtons.bindSubmitButton(
                            submitButton,
                            messageModel,
                            layouts,
                            chatLayouts,
                            actionListener
                        )
                    }

                }
            }
        }
    }

    /**
     * Every view renderLayouts may show or fill is reset first; otherwise a recycled holder would
     * keep the previous message's buttons and visibilities.
     */
    override fun bindContent() {
        val model = messageModel
        val message = model.message
        buttonContainer.removeAllViews()
        textView.visibility = View.GONE
        richTextEditor.visibility = View.GONE
        multiSelectHint.visibility = View.GONE
        textGroup.visibility = View.GONE
        // A transparent background lets the card's bubble colour show through, matching
        // bubbleBackground in EditorListenerImpl.
        richTextEditor.setBackgroundColor(Color.TRANSPARENT)
        pagerView.adapter = columnAdapter
        renderLayouts(model)
        // The date shows only when the model is flagged isBottom.
        dateView.visibility = if (messageModel.isBottom) View.VISIBLE else View.GONE
        // View all appears only for messages that MessageLayoutUtil reports as rich.
        viewAllText.visibility = if (MessageLayoutUtil.isRichMessage(message)) View.VISIBLE else View.GONE
    }

    /**
     * This refresh leaves the text, HTML, hint and button-container visibility untouched. It
     * resubmits the model to the pager, rebuilds the SUBMIT and Skip buttons from scratch, then
     * redoes the selection jump, page dots and date.
     */
    override fun updateLayouts() {
        val chatLayouts = messageModel.message.chatLayouts
        if(messageModel.message.chat.type == "LAYOUT") {
            val layouts = messageModel.message.layouts
            columnAdapter.submitData(messageModel)
            // Cleared before rebuilding so each refresh does not duplicate buttons.
            buttonContainer.removeAllViews()
            val layoutInflater = LayoutInflater.from(itemView.context)
            layouts.forEach { ly ->
                when (ly.type) {
                    "SUBMIT" -> {
                        val submitButton = ButtonFactory.createSubmitButton(layoutInflater, ly, buttonContainer)
                        if (messageModel.isClickable) {
                            val chatData = messageModel.message.chat
                            actionListener.onDataFetch(ZDChatQuery.ZDValidInputQuery(chatData.sessionId, chatData.messageId),
                                ValidityCallback(submitButton))
                        }
                        SubmitButtons.bindSubmitButton(
                            submitButton,
                            messageModel,
                            layouts,
                            chatLayouts,
                            actionListener
                        )
                    }

                    "BUTTON" -> {
                        if (ly.id == "Skip") {
                            val skipButton = ButtonFactory.createSkipButton(layoutInflater, ly, buttonContainer)
                            ZDSkipUtil.skipButton(
                                skipButton,
                                messageModel,
                                ly,
                                actionListener
                            )
                        }
                    }

                }
            }
        }
        // Runs for every chat type, unlike the block above.
        scrollToSelected(messageModel)
        pagerDots.visibility = if (columnAdapter.itemCount > 1) View.VISIBLE else View.GONE
        dateView.visibility = if (messageModel.isBottom) View.VISIBLE else View.GONE
    }

    /**
     * Finds the first selected entry among the CARD, AUDIO, IMAGE and VIDEO layouts and uses its
     * index as the pager page. Example: types TEXT, CARD, IMAGE with only the IMAGE selected give
     * models [CARD, IMAGE] and page 1; with nothing selected indexOfFirst yields -1 and no jump
     * happens.
     */
    fun scrollToSelected(newChatModel: NewChatModel) {


        var selectedPosition = 0
        val models = ArrayList<ChatLayout>()
        val combineLayout = newChatModel.message.combineLayout()
        // A SELECT action anywhere in the combined layouts suppresses the jump below.
        val hasSelect = combineLayout.any { ly ->
            val obj = JSONObject(ly.first.content)
            obj.has("action") && obj.getString("action") == "SELECT"
        }

            // Each pair holds the layout first and its ChatLayout second; only the ChatLayouts of
            // the four listed types are collected, in order.
            combineLayout.forEach { ly ->
                when (ly.first.type) {
                    "CARD", "AUDIO", "IMAGE", "VIDEO" -> models.add(ly.second)
                }
            }
        selectedPosition = models.indexOfFirst { it.isSelected }
        if (selectedPosition >= 0 && !hasSelect) {
            // Posted with a short delay rather than set directly, so the jump happens after the
            // current bind returns; false makes it jump without animation.
            pagerView.postDelayed({
                pagerView.setCurrentItem(selectedPosition, false)
            }, 10)
        }

    }

    /**
     * Opens tapped links in a custom tab. The view's context must be an Activity or the cast
     * throws, and a null link is passed on as an empty string.
     */
    class LinkClickListenerImpl(private val textView: TextView) : ZDUtil.LinkClickMovementMethod.LinkClickListener {
        override fun onLinkClicked(s: String?) {
            ZDUtil.openCustomTab(textView.context as Activity, s ?: "")
        }
    }

    /**
     * Feeds the rich text editor its colours as RGBA strings taken from the theme.
     */
    class EditorListenerImpl(private val editor: ZDRichTextEditor) : ZDEditorUtils.EditorListener {
        override fun editorTextColor(): String {
            return ZDColorUtil.getColorStringRGBA(
                ZDThemeUtil.getColor(
                    ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY
                )
            )
        }

        /**
         * Transparent so the card container's bubble background shows behind the editor.
         */
        override fun bubbleBackground(): String {
            return ZDColorUtil.getColorStringRGBA(Color.TRANSPARENT)
        }

        override fun showMoreTextColor(): String {
            return ZDColorUtil.getColorStringRGBA(
                ZDThemeUtil.getColor(
                    ZDThemeUtil.ZDColorEnum.COLOR_ACCENT
                )
            )
        }

        override fun bubbleDirection(): String {
            // Direction 0 is left-to-right and gives "left"; a right-to-left locale gives "right".
            val layoutDirection = TextUtilsCompat.getLayoutDirectionFromLocale(editor.resources.configuration.locale)
            return if (layoutDirection == 0) "left" else "right"
        }
    }

    /**
     * Returns the ConstraintLayout fetched from the parent at construction.
     */
    override fun getContainer(): ViewGroup {
        return cardContainer
    }


}
