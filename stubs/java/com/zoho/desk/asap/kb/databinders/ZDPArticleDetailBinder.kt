package com.zoho.desk.asap.kb.databinders

import android.content.Context
import android.os.Bundle
import com.zoho.desk.asap.common.databinders.ZDPortalDetailsBinder
import com.zoho.desk.asap.common.databinders.ZDPortalWebViewBinder
import com.zoho.desk.asap.common.utils.TextToSpeechImpl
import com.zoho.desk.asap.common.utils.ZDPCommonConstants
import com.zoho.desk.asap.kb.entities.KBArticleEntity
import com.zoho.desk.asap.kb.repositorys.KBAPIRepo
import com.zoho.desk.platform.binder.core.action.ZPActionHandler
import com.zoho.desk.platform.binder.core.data.ZPlatformContentPatternData
import com.zoho.desk.platform.binder.core.data.ZPlatformViewData
import com.zoho.desk.platform.binder.core.handlers.ZPlatformOnDetailUIHandler
import com.zoho.desk.platform.binder.core.handlers.ZPlatformOnNavigationHandler
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants

/* Stand-in for the help-desk portal SDK (not the real SDK): an article of the knowledge base
   (arguments: articleId), read through KBAPIRepo: its title and text, and its text to speech
   (TextToSpeechImpl: listen, pause, speed, stop), which reads the article aloud. */
class ZDPArticleDetailBinder(context: Context) : ZDPortalDetailsBinder(context, ZDPCommonConstants.KB_ID) {

    val textToSpeech = TextToSpeechImpl(context)
    private val webViewBinder = ZDPortalWebViewBinder(context)
    var article: KBArticleEntity? = null
        private set

    override fun initialize(
        extras: Bundle?,
        onSuccess: () -> Unit,
        onFail: (ZPlatformUIProtoConstants.ZPUIStateType) -> Unit,
        detailUIHandler: ZPlatformOnDetailUIHandler,
        navigationHandler: ZPlatformOnNavigationHandler
    ) {
        super.initialize(extras, onSuccess, onFail, detailUIHandler, navigationHandler)
        val articleId = extras?.getString("articleId") ?: extras?.getString("kbPermaLink")
        if (articleId == null) {
            onFail(ZPlatformUIProtoConstants.ZPUIStateType.noData)
            return
        }
        KBAPIRepo.getInstance(getContext()).getArticle(articleId, extras?.getString("articleId") == null, { article ->
            this.article = article
            webViewBinder.html = article.answer ?: ""
            textToSpeech.articleWebViewBinder = webViewBinder
            textToSpeech.init(getUiHandler(), article.title ?: "")
            textToSpeech.setHighLightListener(getUiHandler())
            onSuccess()
            textToSpeech.onWebContentLoaded(getUiHandler())
        }, { invokeOnFail(onFail, it) })
    }

    override fun bindItems(data: ZPlatformContentPatternData, items: ArrayList<ZPlatformViewData>): ArrayList<ZPlatformViewData> {
        items.forEach { item ->
            when (item.key) {
                "zpArticleTitle" -> item.setData(article?.title)
                "zpArticleContent" -> webViewBinder.getAsPlainText("") { content, _ -> item.setData(content.trim()) }
                "zpPlayPause" -> item.setData(if (textToSpeech.textToSpeechIsPlaying) "Pause" else "Play")
                "zpCancelButton" -> item.setData("Stop")
            }
        }
        textToSpeech.bindTextToSpeechItems(getUiHandler(), items)
        return items
    }

    override fun doPerform(actionHandler: ZPActionHandler) = textToSpeech.onAction(actionHandler.actionKey, getUiHandler())
}
