/*
 * Runs the text-to-speech player and the in-article search for an article detail screen whose body
 * is shown in a web view. Platform view items are captured by key when bound, and later calls to
 * init, onWebContentLoaded and onAction read and change shared flags such as
 * textToSpeechIsPlaying, listenButtonDisplayed, isTextToSpeechAvailable and
 * isInArticleSearchAvailable. Each flag change is mirrored by hiding or showing the captured views
 * and pushing them through updateSegmentItemUI. Article text travels from the web view binder as
 * plain text into ZDPTextToSpeechUtil, and highlight callbacks return offsets that scroll() turns
 * into scroll positions. Binding must come before actions, because updates to views that are still
 * null are skipped, and init must run before scroll so the screen height is set.
 */
package com.zoho.desk.asap.common.utils

import android.content.Context

import com.zoho.desk.asap.common.R
import com.zoho.desk.asap.common.databinders.ZDPortalWebViewBinder
import com.zoho.desk.platform.binder.core.data.ZPlatformViewData
import com.zoho.desk.platform.binder.core.handlers.ZPlatformOnDetailUIHandler
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Keeps all player and search state as mutable interface properties, so the state carries across
 * the separate lifecycle and click calls; the context supplies strings, drawables and display
 * metrics.
 */
class TextToSpeechImpl(val context: Context) : TextToSpeechInterface {
    /**
     * Extracts plain text, highlights words and sentences, and sets the page background; every use
     * is null-safe, so these steps do nothing until it is assigned.
     */
    override var articleWebViewBinder: ZDPortalWebViewBinder? = null
    override var ttsUtil: ZDPTextToSpeechUtil? = null
    /**
     * Screen height in pixels, set by init. While it is 0, half of it is 0, so scroll treats any
     * positive offset as past the middle.
     */
    override var deviceScreenHeight: Int = 0
    /**
     * Absolute value of the web view's top offset, refreshed asynchronously through
     * getViewOffsetTop callbacks.
     */
    override var webViewOffsetTop: Int = 0
    /**
     * Last absolute line position scroll() scrolled to, used to skip repeated scrolls to the same
     * line; textToSpeechInitialStage resets it to 0.
     */
    override var currentReadingLineOffset: Int = 0
    /**
     * Match count reported by the latest highLightWords callback; it caps how far the down action
     * can move.
     */
    override var inArticleTotalFoundWordsCount: Int = 0
    override var inArticleSearchedText = ""
    /**
     * This is the 1-based position of the highlighted match among all matches. It is reset to 1
     * whenever the search text changes or a search finds nothing.
     */
    override var inArticleCurrentHighlightedIndex: Int = 1
    /**
     * HTML returned by getAsPlainText, kept only when non-empty; reset, cancel and resetContent
     * pass it back to getAsPlainText to rebuild the speech text.
     */
    override var initialTagRemovedHtmlContent = ""
    /**
     * Passed to getAsPlainText on content load while the play controls are showing instead of the
     * listen button; localeChanged clears it.
     */
    override var currentTagRemovedHtml = ""
    /**
     * Flipped by several methods and read to choose the play icon, so every flip should be matched
     * by an icon update.
     */
    override var textToSpeechIsPlaying: Boolean = false
    /**
     * The listen holder and the play holder always receive opposite hide values from this flag, so
     * only one of them is visible.
     */
    override var listenButtonDisplayed = true
    /**
     * Dark-theme state recorded at the last content load; onWebContentLoaded compares it with the
     * current theme to detect a theme switch.
     */
    override var theme: Boolean = DeskCommonUtil.getInstance().isDarkTheme()
    /**
     * Read once at construction, so later changes to the setting are not seen by this instance.
     */
    override var textToSpeechIsAvailableForDetail = DeskCommonUtil.getInstance().isTextToSpeechEnabled()
    override var isTextToSpeechAvailable = false
    override var isInArticleSearchAvailable = false
    override var onPauseCalled = false
    /**
     * Snapshot of the playing state taken just before a theme switch pauses speech, so the reload
     * can resume it.
     */
    override var played = false
    /**
     * Set when a speech-rate tap stops active playback; the delayed job resumes only if it is
     * still set, and togglePlayAndPauseWithJob clears it.
     */
    override var ttsState = false
    /**
     * Pending delayed coroutine; it is cancelled before a new one starts, so rapid taps leave at
     * most one pending job.
     */
    override var speechRateJob: Job? = null

    override var playButtonIconView: ZPlatformViewData? = null
    override var playButtonView: ZPlatformViewData? = null
    override var listenButtonView: ZPlatformViewData? = null
    override var speechRateButtonView: ZPlatformViewData? = null
    override var inArticleView: ZPlatformViewData? = null
    override var scrollview: ZPlatformViewData? = null
    override var webView: ZPlatformViewData? = null
    override var buttonContentWrapperView: ZPlatformViewData? = null
    override var inArticleTotalWordCountLabelView: ZPlatformViewData? = null
    override var inArticleSearchView: ZPlatformViewData? = null

    /**
     * Label text for the active rate, formed as the head rate followed by "x".
     */
    override var speechRate: String = "${SpeechRate.Normal.rate}x"
    /**
     * Rotating list whose head is the active rate. One tap turns [Normal, Medium, Fast, Low] into
     * [Medium, Fast, Low, Normal].
     */
    override var speechRates: ArrayList<SpeechRate> =
        arrayListOf(SpeechRate.Normal, SpeechRate.Medium, SpeechRate.Fast, SpeechRate.Low)

    /**
     * Goes through the items once, stores references for later updates and sets the first
     * visibility of each view from the current flags. Keys not listed are left unchanged.
     */
    override fun bindTextToSpeechItems(
        zpUiLifeCycleHandler: ZPlatformOnDetailUIHandler?,
        items: ArrayList<ZPlatformViewData>
    ) {
        // -1 means no drawable is pending for the current item.
        var imageIcon = -1
        items.forEach {
            when (it.key) {
                "zpListenButtonHolder" -> {
                    it.setHide(!listenButtonDisplayed)
                    listenButtonView = it
                }

                "zpTtsListenIcon" -> {
                    // Icon keys only pick a drawable here; it is applied to the same item after
                    // the when block.
                    imageIcon = R.drawable.ic_tts_volume
                }

                "zpTtsListenLabel" -> {
                    it.setData(
                        DeskCommonUtil.getInstance().getString(
                            context,
                            R.string.DeskPortal_Helpcenter_article_listen
                        )
                    )
                }

                "zpTtsSpeechRateLabel" -> {
                    speechRateButtonView = it
                    it.setData(speechRate)
                }

                "zpPlayButtonHolder" -> {
                    // Hidden when the listen button shows, which is the opposite of the listen
                    // holder.
                    it.setHide(listenButtonDisplayed)
                    playButtonView = it
                }

                "zpTtsPlayIcon" -> {
                    playButtonIconView = it
                    // The icon follows the current playing state, so rebinding while speech plays
                    // shows the playing drawable.
                    imageIcon = if (!textToSpeechIsPlaying) {
                        R.drawable.ic_baseline_play_arrow_24
                    } else {
                        R.drawable.ic_play_one
                    }
                }

                "zpTtsPlayIconBackground" -> {
                    imageIcon = R.drawable.ic_play_two
                }

                "zpTtsResetIcon" -> {
                    imageIcon = R.drawable.ic_tts_retry
                }

                "zpTtsCancelIcon" -> {
                    imageIcon = R.drawable.ic_tts_close
                }

                "zpTextToSpeechContainer" -> {
                    // Kept hidden until text has been loaded into the speech util and
                    // isTextToSpeechAvailable is set.
                    it.setHide(!isTextToSpeechAvailable)
                    buttonContentWrapperView = it
                }

                "scrollViewHolder" -> {
                    scrollview = it
                }

                "zpInArticleSearchInput" -> {
                    inArticleSearchView = it
                    it.setData(
                        inArticleSearchedText,
                        DeskCommonUtil.getInstance().getString(context, R.string.DeskPortal_Options_search)
                    )
                }

                "zpInArticleWordCount" -> {
                    inArticleTotalWordCountLabelView = it
                    // The counter label restarts at zero on every bind, whatever the stored count
                    // is.
                    it.setData("0/0")
                }

                "zpUpItemIcon" -> {
                    imageIcon = R.drawable.zdp_ic_in_article_up
                }

                "zpDownItemIcon" -> {
                    imageIcon = R.drawable.zdp_ic_in_article_down
                }

                "zpCloseItemIcon" -> {
                    imageIcon = R.drawable.zdp_ic_in_article_close
                }

                "zpInArticleSearchContainer" -> {
                    inArticleView = it
                    it.setHide(!isInArticleSearchAvailable)
                }
            }
            // Applies the chosen drawable to the item just matched.
            if (imageIcon != -1) {
                it.setImageData(null, DeskCommonUtil.getInstance().getDrawable(context, imageIcon))
                // Reset after each item so a drawable never carries over to the next item.
                imageIcon = -1
            }
        }
    }

    /**
     * A new speech util is made and given the title only when there is no saved state and speech
     * is enabled for the detail. When saved state exists, the rate call below works on whatever
     * ttsUtil already holds, and does nothing if it is null.
     */
    override fun init(zpUiLifeCycleHandler: ZPlatformOnDetailUIHandler?, detailTitle: String) {
        if (zpUiLifeCycleHandler?.getSavedInstanceState() == null) {
            if (textToSpeechIsAvailableForDetail) {
                ttsUtil = ZDPTextToSpeechUtil().apply {
                    initialiseTTS(context, detailTitle)
                }
                ttsUtil?.setTitle(detailTitle)
            }
        }
        if (textToSpeechIsAvailableForDetail) {
            // speechRates[0] is the active rate, even after earlier rotations.
            ttsUtil?.changeSpeechRate(speechRates[0].rate, textToSpeechIsPlaying)
        }
        // Needed by scroll() to find the middle of the screen.
        deviceScreenHeight = context.resources.displayMetrics.heightPixels
    }

    /**
     * Runs the handling for the action key; unknown keys do nothing.
     */
    override fun onAction(actionKey: String, zpUiLifeCycleHandler: ZPlatformOnDetailUIHandler?) {
        when (actionKey) {
            "zpSpeechRateClick" -> {
                // Drops the resume scheduled by an earlier tap, so only the latest tap can resume.
                speechRateJob?.cancel()
                // While playing, speech is stopped and pauseAndPlayToggleLogic flips
                // textToSpeechIsPlaying to false and shows the paused icon; ttsState marks that
                // the delayed job must resume.
                if (textToSpeechIsPlaying) {
                    ttsUtil?.stop()
                    pauseAndPlayToggleLogic(zpUiLifeCycleHandler)
                    ttsState = true
                }
                // Move the current rate to the end so the next one becomes active
                speechRates.add(speechRates.removeAt(0))
                speechRate = "${speechRates[0].rate}x"
                speechRateButtonView?.setData("${speechRates[0].rate}x")
                speechRateButtonView?.let {
                    zpUiLifeCycleHandler?.updateSegmentItemUI(ZPlatformUIProtoConstants.ZPSegmentType.container, it)
                }
                // Gets the new head rate and the playing flag, which is false by now if playback
                // was just stopped.
                ttsUtil?.changeSpeechRate(speechRates[0].rate, textToSpeechIsPlaying)
                // After 500 ms, if still flagged, togglePlayAndPause(true) calls playPauseResume
                // and flips the flag back to playing. For example, tapping at Normal while playing
                // stops speech, sets Medium and resumes half a second later.
                speechRateJob = CoroutineScope(Dispatchers.Main).launch {
                    delay(500)
                    if (ttsState) {
                        togglePlayAndPause(true, zpUiLifeCycleHandler = zpUiLifeCycleHandler)
                        ttsState = false
                    }
                }
            }

            "zpPlayAndPause" -> {
                togglePlayAndPauseWithJob(zpUiLifeCycleHandler)
            }

            "zpResetClick" -> {
                // Restarts reading from the beginning: the util is reset, text is rebuilt from the
                // stored HTML, and the callback sets playing to true outright instead of toggling
                // before it starts speech.
                ttsUtil?.reset()
                CoroutineScope(Dispatchers.Main).launch {
                    articleWebViewBinder?.getAsPlainText(initialTagRemovedHtmlContent) { content, _ ->
                        ttsUtil?.setContentToSpeech(content)
                        textToSpeechIsPlaying = true
                        ttsUtil?.playPauseResume()
                    }
                    // Shows the playing icon and scrolls to the top with animation.
                    playButtonIconView?.let {
                        it.setImageData(
                            null,
                            DeskCommonUtil.getInstance().getDrawable(context, R.drawable.ic_play_one)
                        )
                        zpUiLifeCycleHandler?.updateSegmentItemUI(ZPlatformUIProtoConstants.ZPSegmentType.container, it)
                    }
                    scrollview?.key?.let {
                        zpUiLifeCycleHandler?.scrollTo(0, 0, true, it)
                    }
                }
            }

            "zpListenClick" -> {
                // Scrolls to the top without animation and refreshes the web view offset before
                // playback starts, so the first scroll() uses current values.
                scrollview?.let { zpUiLifeCycleHandler?.scrollTo(0, 0, false, it.key) }
                zpUiLifeCycleHandler?.getViewOffsetTop(
                    ZPlatformUIProtoConstants.ZPSegmentType.container,
                    webView
                ) {
                    webViewOffsetTop = abs(it)
                }
                ttsUtil?.playPauseResume()
                // Flipped instead of set, so this relies on playback being stopped while the
                // listen button shows; listenButtonState keeps that true by setting it to false.
                textToSpeechIsPlaying = !textToSpeechIsPlaying
                playButtonView?.setHide(false)
                listenButtonView?.setHide(true)
                listenButtonDisplayed = false
                // Pushes both holders in one update after swapping which one is visible.
                zpUiLifeCycleHandler?.updateSegmentItemUI(
                    ZPlatformUIProtoConstants.ZPSegmentType.container,
                    ZDPCommonUtil.getInstance(context).updateViews(
                        playButtonView,
                        listenButtonView
                    )
                )
                playButtonIconView?.setImageData(
                    null,
                    DeskCommonUtil.getInstance().getDrawable(context, R.drawable.ic_play_one)
                )
                playButtonIconView?.let {
                    zpUiLifeCycleHandler?.updateSegmentItemUI(ZPlatformUIProtoConstants.ZPSegmentType.container, it)
                }
            }

            "zpCancel" -> {
                // Like reset, but the text is only reloaded, not played, and the screen goes back
                // to the listen button.
                ttsUtil?.reset()
                CoroutineScope(Dispatchers.Main).launch {
                    articleWebViewBinder?.getAsPlainText(initialTagRemovedHtmlContent) { content, _ ->
                        ttsUtil?.setContentToSpeech(content)
                    }
                    listenButtonState(zpUiLifeCycleHandler)
                    scrollview?.let {
                        zpUiLifeCycleHandler?.scrollTo(0, 0, true, it.key)
                    }
                }
            }

            "zpDownClicked" -> {
                // Moves only while the index is below the total. With 3 matches, index 3 stays at
                // 3.
                if (inArticleCurrentHighlightedIndex in 1 until inArticleTotalFoundWordsCount) {
                    inArticleCurrentHighlightedIndex += 1
                    inArticleHighlight(zpUiLifeCycleHandler)
                }
            }

            "zpUpClicked" -> {
                // Stops at 1, the first match.
                if (inArticleCurrentHighlightedIndex > 1) {
                    inArticleCurrentHighlightedIndex -= 1
                    inArticleHighlight(zpUiLifeCycleHandler)
                }
            }

            "zpInArticleCloseClicked" -> {
                // Highlighting the empty search text clears the page highlights, and the callback
                // refreshes the stored count and label.
                inArticleSearchedText = ""
                inArticleSearchView?.setData(inArticleSearchedText)
                articleWebViewBinder?.highLightWords(
                    "",
                    inArticleCurrentHighlightedIndex - 1
                ) { count, _ ->
                    inArticleTotalFoundWordsCount = count
                    inArticleTotalWordCountLabelView?.let {
                        if (count == 0) {
                            inArticleCurrentHighlightedIndex = 1
                        }
                        it.setData("${if (count == 0) 0 else inArticleCurrentHighlightedIndex} / $count")
                        zpUiLifeCycleHandler?.updateSegmentItemUI(ZPlatformUIProtoConstants.ZPSegmentType.container, it)
                    }
                }
                // Closing search hides its bar, and when speech is enabled it brings back the
                // listen controls and shows the player container.
                isInArticleSearchAvailable = false
                inArticleView?.setHide(!isInArticleSearchAvailable)
                if (textToSpeechIsAvailableForDetail) {
                    listenButtonState(zpUiLifeCycleHandler)
                    isTextToSpeechAvailable = true
                    buttonContentWrapperView?.setHide(!isTextToSpeechAvailable)
                }
                scrollview?.let {
                    zpUiLifeCycleHandler?.scrollTo(0, 0, false, it.key)
                }
                // All views changed above are pushed in one update.
                zpUiLifeCycleHandler?.updateSegmentItemUI(
                    ZPlatformUIProtoConstants.ZPSegmentType.container,
                    ZDPCommonUtil.getInstance(context).updateViews(
                        inArticleSearchView, inArticleView, buttonContentWrapperView,
                        playButtonView, listenButtonView
                    )
                )
            }
        }
    }

    /**
     * Called after the web content loads. It scrolls to the top while speech plays, applies the
     * accent background, refreshes the offset, and reloads plain text. On a theme switch it pauses
     * speech first and afterwards either resumes it or highlights the word being spoken again.
     */
    override fun onWebContentLoaded(zpUiLifeCycleHandler: ZPlatformOnDetailUIHandler?) {
        if (textToSpeechIsAvailableForDetail && textToSpeechIsPlaying) {
            scrollview?.let {
                zpUiLifeCycleHandler?.scrollTo(0, 0, false, it.key)
            }
        }
        if (DeskCommonUtil.getInstance().isInArticleSearchEnabled() || textToSpeechIsAvailableForDetail) {
            CoroutineScope(Dispatchers.Main).launch {
                articleWebViewBinder?.setBackGroundColor(
                    DeskCommonUtil.getInstance().getAccentColorString(),
                    DeskCommonUtil.getInstance().isDarkTheme()
                )
            }
            zpUiLifeCycleHandler?.getViewOffsetTop(
                ZPlatformUIProtoConstants.ZPSegmentType.container,
                webView
            ) {
                webViewOffsetTop = abs(it)
            }
            // On a theme switch, records whether speech was playing; togglePlayAndPause acts only
            // when playing or when isPlay is true.
            if (textToSpeechIsAvailableForDetail && theme != DeskCommonUtil.getInstance().isDarkTheme()) {
                played = textToSpeechIsPlaying
                togglePlayAndPause(zpUiLifeCycleHandler = zpUiLifeCycleHandler)
            }
            CoroutineScope(Dispatchers.Main).launch {
                // The source is chosen by state: the empty string after a theme switch, the stored
                // initial HTML while the listen button shows, otherwise the current HTML.
                articleWebViewBinder?.getAsPlainText(
                    if (theme != DeskCommonUtil.getInstance().isDarkTheme()) ""
                    else if (listenButtonDisplayed) {
                        initialTagRemovedHtmlContent
                    } else {
                        currentTagRemovedHtml
                    }
                ) { content, originalHtml ->
                    if (originalHtml.isNotEmpty()) {
                        initialTagRemovedHtmlContent = originalHtml
                    }
                    // Speech text is loaded and the player container shown only on a fresh screen,
                    // not after state restore.
                    if (zpUiLifeCycleHandler?.getSavedInstanceState() == null) {
                        if (textToSpeechIsAvailableForDetail) {
                            ttsUtil?.setContentToSpeech(content.trim())
                            isTextToSpeechAvailable = true
                            buttonContentWrapperView?.setHide(!isTextToSpeechAvailable)
                            zpUiLifeCycleHandler?.updateSegmentItemUI(
                                ZPlatformUIProtoConstants.ZPSegmentType.container,
                                ZDPCommonUtil.getInstance(context).updateViews(buttonContentWrapperView)
                            )
                        }
                    }
                    if (theme != DeskCommonUtil.getInstance().isDarkTheme() && textToSpeechIsAvailableForDetail) {
                        // If speech was playing before the switch it is resumed; if paused
                        // mid-article, the word last spoken is highlighted again and scrolled into
                        // view.
                        if (!listenButtonDisplayed && played) {
                            togglePlayAndPause(true, zpUiLifeCycleHandler = zpUiLifeCycleHandler)
                        } else if (!listenButtonDisplayed && !played && isTextToSpeechAvailable) {
                            articleWebViewBinder?.highLightText(
                                ttsUtil?.getSpeechedWord() ?: "",
                                true
                            ) { offset ->
                                zpUiLifeCycleHandler?.let {
                                    scroll(it, offset)
                                }
                            }
                        }
                        theme = DeskCommonUtil.getInstance().isDarkTheme()
                    }
                    // Sets the icon from the final playing flag after the branches above.
                    CoroutineScope(Dispatchers.Main).launch {
                        playButtonIconView?.let {
                            it.setImageData(
                                null,
                                DeskCommonUtil.getInstance().getDrawable(
                                    context,
                                    if (textToSpeechIsPlaying) R.drawable.ic_play_one
                                    else R.drawable.ic_baseline_play_arrow_24
                                )
                            )
                            zpUiLifeCycleHandler?.updateSegmentItemUI(ZPlatformUIProtoConstants.ZPSegmentType.container, it)
                        }
                    }
                    // Recording the current theme means the next load treats only a further switch
                    // as a theme change.
                    theme = DeskCommonUtil.getInstance().isDarkTheme()
                }
            }
        }
    }

    /**
     * The pending job is cancelled and ttsState cleared so a speech-rate resume cannot fire. The
     * flag and icon are flipped first, and then the new state decides the action: if now paused,
     * speech stops at once; if now playing, playPauseResume runs after 500 ms.
     */
    override fun togglePlayAndPauseWithJob(
        zpUiLifeCycleHandler: ZPlatformOnDetailUIHandler?
    ) {
        speechRateJob?.cancel()
        ttsState = false
        pauseAndPlayToggleLogic(zpUiLifeCycleHandler)
        if (!textToSpeechIsPlaying) {
            ttsUtil?.stop()
        } else {
            speechRateJob = CoroutineScope(Dispatchers.Main).launch {
                delay(500)
                ttsUtil?.playPauseResume()
            }
        }
    }

    /**
     * Puts the player back at the start and switches to search mode. The util is reset, text is
     * rebuilt from the stored HTML, the page scrolls to the top, and inArticleState hides the
     * player container while showing the search bar.
     */
    override fun textToSpeechInitialStage(zpUiLifeCycleHandler: ZPlatformOnDetailUIHandler?) {
        ttsUtil?.reset()
        CoroutineScope(Dispatchers.Main).launch {
            articleWebViewBinder?.getAsPlainText(
                initialTagRemovedHtmlContent
            ) { content, _ ->
                ttsUtil?.setContentToSpeech(content)
            }
        }
        // Cleared so scroll() does not skip the first scroll that matches an earlier line
        // position.
        currentReadingLineOffset = 0
        scrollview?.let {
            zpUiLifeCycleHandler?.scrollTo(0, 0, false, it.key)
        }
        zpUiLifeCycleHandler?.getViewOffsetTop(
            ZPlatformUIProtoConstants.ZPSegmentType.container,
            webView
        ) {
            webViewOffsetTop = abs(it)
        }
        inArticleSearchView?.setData("")
        inArticleState(zpUiLifeCycleHandler)
        zpUiLifeCycleHandler?.updateSegmentItemUI(
            ZPlatformUIProtoConstants.ZPSegmentType.container,
            ZDPCommonUtil.getInstance(context).updateViews(
                inArticleView,
                buttonContentWrapperView, inArticleSearchView
            )
        )
    }

    /**
     * The binder takes a 0-based match index, so 1 is subtracted: showing the second match passes
     * 1. The callback scrolls to that match and writes a label such as "2 / 5", but it does not
     * update the stored total.
     */
    override fun inArticleHighlight(zpUiLifeCycleHandler: ZPlatformOnDetailUIHandler?) {
        articleWebViewBinder?.highLightWords(
            inArticleSearchedText,
            inArticleCurrentHighlightedIndex - 1
        ) { count, specificWordOffset ->
            zpUiLifeCycleHandler?.let {
                scroll(it, specificWordOffset)
            }
            inArticleTotalWordCountLabelView?.let {
                it.setData("${if (count == 0) 0 else inArticleCurrentHighlightedIndex} / $count")
                zpUiLifeCycleHandler?.updateSegmentItemUI(ZPlatformUIProtoConstants.ZPSegmentType.container, it)
            }
        }
    }

    /**
     * Each new text starts at the first match, and null is treated as the empty string. The
     * callback stores the count for navigation. With no matches it scrolls to the top and shows "0
     * / 0"; otherwise it scrolls to the first match.
     */
    override fun onTextChange(zpUiLifeCycleHandler: ZPlatformOnDetailUIHandler?, text: String?) {
        inArticleSearchedText = text ?: ""
        inArticleCurrentHighlightedIndex = 1
        articleWebViewBinder?.highLightWords(text ?: "", inArticleCurrentHighlightedIndex - 1) { count, specificWordOffset ->
            inArticleTotalFoundWordsCount = count
            inArticleTotalWordCountLabelView?.let {
                if (count == 0) {
                    inArticleCurrentHighlightedIndex = 1
                    scrollview?.key?.let { key ->
                        zpUiLifeCycleHandler?.scrollTo(0, 0, true, key)
                    }
                } else {
                    zpUiLifeCycleHandler?.let { handler ->
                        scroll(handler, specificWordOffset)
                    }
                }
                it.setData("${if (count == 0) 0 else inArticleCurrentHighlightedIndex} / $count")
                zpUiLifeCycleHandler?.updateSegmentItemUI(ZPlatformUIProtoConstants.ZPSegmentType.container, it)
            }
        }
    }

    /**
     * Flips only the flag and the icon; callers decide whether to call the speech util. The icon
     * is pushed only when the icon view is bound.
     */
    fun pauseAndPlayToggleLogic(zpUiLifeCycleHandler: ZPlatformOnDetailUIHandler?) {
        textToSpeechIsPlaying = !textToSpeechIsPlaying
        playButtonIconView?.let {
            val imageIcon = if (!textToSpeechIsPlaying) {
                R.drawable.ic_baseline_play_arrow_24
            } else {
                R.drawable.ic_play_one
            }
            it.setImageData(null, DeskCommonUtil.getInstance().getDrawable(context, imageIcon))
            playButtonIconView?.let {
                zpUiLifeCycleHandler?.updateSegmentItemUI(ZPlatformUIProtoConstants.ZPSegmentType.container, it)
            }
        }
    }

    /**
     * Lifecycle hook: onPauseCalled becomes true when pausing. The icon is chosen from isResume,
     * not from the flipped flag.
     */
    override fun resumePause(zpUiLifeCycleHandler: ZPlatformOnDetailUIHandler?, isResume: Boolean) {
        onPauseCalled = !isResume
        ttsUtil?.playPauseResume()
        textToSpeechIsPlaying = !textToSpeechIsPlaying
        playButtonIconView?.let {
            it.setImageData(
                null,
                DeskCommonUtil.getInstance().getDrawable(
                    context,
                    if (isResume) R.drawable.ic_play_one else R.drawable.ic_baseline_play_arrow_24
                )
            )
            zpUiLifeCycleHandler?.updateSegmentItemUI(ZPlatformUIProtoConstants.ZPSegmentType.container, it)
        }
    }

    /**
     * Registers a callback that highlights each spoken sentence or word on the main thread and
     * scrolls to its offset. Nothing is registered while ttsUtil is null, so it must run after
     * init.
     */
    override fun setHighLightListener(zpUiLifeCycleHandler: ZPlatformOnDetailUIHandler?) {
        ttsUtil?.setHighLightListener { sentence, isWord ->
            CoroutineScope(Dispatchers.Main).launch {
                articleWebViewBinder?.highLightText(sentence, isWord) { offset ->
                    zpUiLifeCycleHandler?.let {
                        scroll(it, offset)
                    }
                }
            }
        }
    }

    // Keeps the line being read around the middle of the screen
    override fun scroll(zpUiLifeCycleHandler: ZPlatformOnDetailUIHandler?, webViewCurrentReadingLineOffset: Int) {
        // The offset is scaled by display density into pixels. For example, density 2.0 and offset
        // 600 give 1200.
        val highlitedOffset =
            (webViewCurrentReadingLineOffset * context.resources.displayMetrics.density).toInt()
        // With webViewOffsetTop 100 and a screen height of 2000, the line sits at 1300, past the
        // middle at 1000, so the page scrolls to 300 and the line lands mid-screen.
        if (webViewOffsetTop + highlitedOffset > (deviceScreenHeight / 2)) {
            // A second callback for the same line position, 1300 again, causes no scroll.
            if (currentReadingLineOffset != (webViewOffsetTop + highlitedOffset)) {
                currentReadingLineOffset = (webViewOffsetTop + highlitedOffset)
                zpUiLifeCycleHandler?.scrollTo(
                    0,
                    (webViewOffsetTop + highlitedOffset) - (deviceScreenHeight / 2),
                    true,
                    scrollview?.key!!
                )
            }
        } else {
            // Lines in the upper half keep the page at the top, and currentReadingLineOffset is
            // left unchanged.
            zpUiLifeCycleHandler?.scrollTo(0, 0, true, scrollview?.key!!)
        }
    }

    /**
     * Gives the util a callback that scrolls to the top, resets speech, rebuilds the text from the
     * stored HTML and brings back the listen button; when it runs is up to ZDPTextToSpeechUtil.
     */
    override fun resetContent(zpUiLifeCycleHandler: ZPlatformOnDetailUIHandler?) {
        ttsUtil?.resetContent {
            scrollview?.key?.let {
                zpUiLifeCycleHandler?.scrollTo(0, 0, true, it)
            }
            ttsUtil?.reset()
            CoroutineScope(Dispatchers.Main).launch {
                articleWebViewBinder?.getAsPlainText(initialTagRemovedHtmlContent) { content, _ ->
                    ttsUtil?.setContentToSpeech(content)
                }
                listenButtonState(zpUiLifeCycleHandler)
            }
        }
    }

    /**
     * Search mode shows the search bar, hides the player container and marks speech unavailable,
     * all in one update.
     */
    override fun inArticleState(zpUiLifeCycleHandler: ZPlatformOnDetailUIHandler?) {
        isInArticleSearchAvailable = true
        inArticleView?.setHide(!isInArticleSearchAvailable)
        buttonContentWrapperView?.setHide(isInArticleSearchAvailable)
        isTextToSpeechAvailable = false
        zpUiLifeCycleHandler?.updateSegmentItemUI(ZPlatformUIProtoConstants.ZPSegmentType.container, ZDPCommonUtil.getInstance(context).updateViews(inArticleView, buttonContentWrapperView))
    }

    /**
     * Marks speech stopped and shows the listen button in place of the play controls; it does not
     * stop the speech util itself.
     */
    override fun listenButtonState(zpUiLifeCycleHandler: ZPlatformOnDetailUIHandler?) {
        textToSpeechIsPlaying = false
        playButtonView?.setHide(true)
        listenButtonView?.setHide(false)
        listenButtonDisplayed = true
        zpUiLifeCycleHandler?.updateSegmentItemUI(ZPlatformUIProtoConstants.ZPSegmentType.container, ZDPCommonUtil.getInstance(context).updateViews(playButtonView, listenButtonView))
    }

    /**
     * Acts only while playing or when isPlay forces it: playPauseResume is called and then the
     * flag is flipped. When not playing with isPlay true, the flag goes from false to true;
     * isTheme then sets it to true whatever the flip gave.
     */
    override fun togglePlayAndPause(isPlay: Boolean, isTheme: Boolean, zpUiLifeCycleHandler: ZPlatformOnDetailUIHandler?) {
        if (textToSpeechIsPlaying || isPlay) {
            ttsUtil?.playPauseResume()
            pauseAndPlayToggleLogic(zpUiLifeCycleHandler)
            if (isTheme) {
                textToSpeechIsPlaying = true
            }
        }
    }

    /**
     * Clears both stored HTML copies so the next content load stores new ones. When speech is
     * enabled it resets the util, returns to the listen button and scrolls to the top. When search
     * is enabled it clears the search text, hides the bar and resets the count to 0 and the index
     * to 1.
     */
    override fun localeChanged(zpUiLifeCycleHandler: ZPlatformOnDetailUIHandler?) {
        if (textToSpeechIsAvailableForDetail || DeskCommonUtil.getInstance().isInArticleSearchEnabled()) {
            currentTagRemovedHtml = ""
            initialTagRemovedHtmlContent = currentTagRemovedHtml
            isTextToSpeechAvailable = textToSpeechIsAvailableForDetail
            if (textToSpeechIsAvailableForDetail) {
                ttsUtil?.reset()
                listenButtonState(zpUiLifeCycleHandler)
                scrollview?.let {
                    zpUiLifeCycleHandler?.scrollTo(0, 0, true, it.key)
                }
            }
            if (DeskCommonUtil.getInstance().isInArticleSearchEnabled()) {
                inArticleSearchedText = ""
                isInArticleSearchAvailable = false
                inArticleView?.setHide(!isInArticleSearchAvailable)
                inArticleTotalFoundWordsCount = 0
                inArticleCurrentHighlightedIndex = 1
                zpUiLifeCycleHandler?.updateSegmentItemUI(
                    ZPlatformUIProtoConstants.ZPSegmentType.container,
                    ZDPCommonUtil.getInstance(context).updateViews(inArticleView)
                )
            }
        }
    }
}
