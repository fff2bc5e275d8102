/*
 * Shows a chat message that carries a knowledge-base article link. The message JSON is split into
 * a URL and an optional quoted note. Tapping the card opens the article through the action
 * listener, and the title and summary are filled in later from a data fetch. bindContent sets the
 * left-bubble background and then calls bindArticle, which does all the parsing, theming and the
 * asynchronous detail request in one pass.
 */
package com.zoho.desk.conversation.chat.holder

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.chat.ZDChatAction
import com.zoho.desk.conversation.chat.ZDChatData
import com.zoho.desk.conversation.chat.ZDChatQuery
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.desk.conversation.chat.util.BubbleDrawables
import com.zoho.desk.conversation.chat.util.BubbleUtil
import com.zoho.desk.conversation.pojo.Chat
import com.zoho.gc.gc_base.ZDThemeUtil
import org.json.JSONObject

class ArticleViewHolder(view: View, actionListener: ZDChatActionsInterface) : ChatMessageHolder(view, actionListener) {
    val description: TextView = itemView.findViewById(R.id.description)
    val articleUrl: TextView = itemView.findViewById(R.id.article_url)
    private val articleTitle: TextView = itemView.findViewById(R.id.article_title)
    private val articleDescription: TextView = itemView.findViewById(R.id.article_description)
    val holder: ConstraintLayout = itemView.findViewById(R.id.holder)
    /**
     * Sends an OpenKbWithUrl action tagged with the chat's session and message ids, so the
     * listener decides how the article is opened.
     */
    private fun onArticleClick(chat: Chat, url: String, it: View) {
        actionListener.onAction(
            ZDChatAction.OpenKbWithUrl(
                chat.sessionId,
                chat.messageId,
                url
            )
        )
    }
    override fun bindContent() {
        // The background is cleared before BubbleUtil applies the left-bubble colour, so no
        // earlier background stays underneath.
        container.background = null
        BubbleUtil.applyBubbleBackground(
            messageModel, container,
            ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.LEFT_BUBBLE_COLOR)
        )
        bindArticle()
    }

    fun bindArticle() {
        val chat = messageModel.message.chat
        // The first line of the message is the article URL, the rest is an optional description
        val typeObject = JSONObject(chat.typeObject).getString("message")
        val url = typeObject.substringBefore("\n")
        // substringBefore and substringAfter both return the whole text when there is no newline,
        // so a one-line message makes url equal to it and the description is forced empty.
        // Example: "A\nB" gives url "A" and description "B", while "A" alone gives url "A" and
        // description "".
        val description = typeObject.substringAfter("\n").let {
            if(url == it) ""
            else it
        }
        holder.setBackgroundColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.WINDOW_BACKGROUND))
        holder.setOnClickListener { view -> onArticleClick(chat, url, view) }
        holder.setSelected(true)
        BubbleDrawables.setSelectableStrokeBackground(
            ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.WINDOW_BACKGROUND), ZDThemeUtil.getColor(
                ZDThemeUtil.ZDColorEnum.COLOR_ACCENT), ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT),
            holder)

        // Title and summary stay hidden until a matching detail result arrives, so text from an
        // earlier bind of this view is not left showing.
        articleTitle.visibility = View.GONE
        articleDescription.visibility = View.GONE

        // The callback ignores any result that is not ZDArticlesDetails. It fills the fields only
        // when the returned URL equals the url parsed here.
        actionListener.onDataFetch(
            ZDChatQuery.GetArticleDetail(
                chat.sessionId,
                chat.messageId,
                hashMapOf("url" to url)
            )) {
            (it as? ZDChatData.ZDArticlesDetails)?.let {
                it.apply {
                    val articleUrl = it.articleUrl
                    val articleTitle = it.title
                    val articleDescription = it.description
                    if(articleUrl == url){
                        this@ArticleViewHolder.articleTitle.apply {
                            this.text = articleTitle
                            this.visibility = View.VISIBLE
                            this.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY))
                        }
                        this@ArticleViewHolder.articleDescription.apply {
                            this.text = articleDescription
                            this.visibility = View.VISIBLE
                            this.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY))
                        }
                    }
                }
            }
        }

        // A description of only whitespace counts as empty and hides the view. When shown, it is
        // prefixed with an opening quote mark.
        this.description.visibility = if(description.trim().isNotEmpty()) View.VISIBLE else View.GONE
        this.description.text = "“ $description"
        this.description.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY))
        articleUrl.text = url
        articleUrl.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT))
    }

    override fun updateLayouts() {

    }
}
