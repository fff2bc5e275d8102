package com.zoho.desk.asap.common.utils

import com.zoho.desk.asap.common.databinders.ZDPortalWebViewBinder
import com.zoho.desk.platform.binder.core.data.ZPlatformViewData
import com.zoho.desk.platform.binder.core.handlers.ZPlatformOnDetailUIHandler
import kotlinx.coroutines.Job

/* Stand-in for the help-desk portal SDK (not the real SDK): what an article's text to speech and
   search in the article (TextToSpeechImpl) hold and do. */
interface TextToSpeechInterface {
    var articleWebViewBinder: ZDPortalWebViewBinder?
    var ttsUtil: ZDPTextToSpeechUtil?
    var deviceScreenHeight: Int
    var webViewOffsetTop: Int
    var currentReadingLineOffset: Int
    var inArticleTotalFoundWordsCount: Int
    var inArticleSearchedText: String
    var inArticleCurrentHighlightedIndex: Int
    var initialTagRemovedHtmlContent: String
    var currentTagRemovedHtml: String
    var textToSpeechIsPlaying: Boolean
    var listenButtonDisplayed: Boolean
    var theme: Boolean
    var textToSpeechIsAvailableForDetail: Boolean
    var isTextToSpeechAvailable: Boolean
    var isInArticleSearchAvailable: Boolean
    var onPauseCalled: Boolean
    var played: Boolean
    var ttsState: Boolean
    var speechRateJob: Job?
    var playButtonIconView: ZPlatformViewData?
    var playButtonView: ZPlatformViewData?
    var listenButtonView: ZPlatformViewData?
    var speechRateButtonView: ZPlatformViewData?
    var inArticleView: ZPlatformViewData?
    var scrollview: ZPlatformViewData?
    var webView: ZPlatformViewData?
    var buttonContentWrapperView: ZPlatformViewData?
    var inArticleTotalWordCountLabelView: ZPlatformViewData?
    var inArticleSearchView: ZPlatformViewData?
    var speechRate: String
    var speechRates: ArrayList<SpeechRate>

    fun bindTextToSpeechItems(zpUiLifeCycleHandler: ZPlatformOnDetailUIHandler?, items: ArrayList<ZPlatformViewData>)
    fun init(zpUiLifeCycleHandler: ZPlatformOnDetailUIHandler?, detailTitle: String)
    fun onAction(actionKey: String, zpUiLifeCycleHandler: ZPlatformOnDetailUIHandler?)
    fun onWebContentLoaded(zpUiLifeCycleHandler: ZPlatformOnDetailUIHandler?)
    fun togglePlayAndPauseWithJob(zpUiLifeCycleHandler: ZPlatformOnDetailUIHandler?)
    fun textToSpeechInitialStage(zpUiLifeCycleHandler: ZPlatformOnDetailUIHandler?)
    fun inArticleHighlight(zpUiLifeCycleHandler: ZPlatformOnDetailUIHandler?)
    fun onTextChange(zpUiLifeCycleHandler: ZPlatformOnDetailUIHandler?, text: String?)
    fun resumePause(zpUiLifeCycleHandler: ZPlatformOnDetailUIHandler?, isResume: Boolean)
    fun setHighLightListener(zpUiLifeCycleHandler: ZPlatformOnDetailUIHandler?)
    fun scroll(zpUiLifeCycleHandler: ZPlatformOnDetailUIHandler?, webViewCurrentReadingLineOffset: Int)
    fun resetContent(zpUiLifeCycleHandler: ZPlatformOnDetailUIHandler?)
    fun inArticleState(zpUiLifeCycleHandler: ZPlatformOnDetailUIHandler?)
    fun listenButtonState(zpUiLifeCycleHandler: ZPlatformOnDetailUIHandler?)

    /** Plays (isPlay) or toggles; isTheme keeps it playing after a theme change. */
    fun togglePlayAndPause(isPlay: Boolean = false, isTheme: Boolean = false, zpUiLifeCycleHandler: ZPlatformOnDetailUIHandler? = null)
    fun localeChanged(zpUiLifeCycleHandler: ZPlatformOnDetailUIHandler?)
}
