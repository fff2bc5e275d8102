/*
 * Reruns the in-article search using state held on the shared TextToSpeechImpl. It resets the
 * reading offset, reloads the initial tag-removed HTML, shows the search text with a 0/0 counter,
 * then highlights matches on the main thread. The match count and offset decide the scroll
 * position and counter text. Nothing happens when no search text is stored.
 */
package com.zoho.desk.asap.common.utils

import com.zoho.desk.platform.binder.core.handlers.ZPlatformOnDetailUIHandler
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ResetArticleSearchAction(private val textToSpeech: TextToSpeechImpl, private val handler: ZPlatformOnDetailUIHandler?) {

    fun resetArticleSearch() {
        if (textToSpeech.inArticleSearchedText.isNotEmpty()) {
            textToSpeech.currentReadingLineOffset = 0
            // Loads the initial tag-removed HTML into the binder before matching again; the
            // callback's results are not used.
            textToSpeech.articleWebViewBinder?.getAsPlainText(textToSpeech.initialTagRemovedHtmlContent) { _, _ ->

            }
            textToSpeech.inArticleSearchView?.setData(textToSpeech.inArticleSearchedText)
            textToSpeech.inArticleTotalWordCountLabelView?.setData("0/0")
            handler?.updateSegmentItemUI(
                ZPlatformUIProtoConstants.ZPSegmentType.container,
                ZDPCommonUtil.getInstance(textToSpeech.context).updateViews(textToSpeech.inArticleTotalWordCountLabelView, textToSpeech.inArticleSearchView)
            )
            CoroutineScope(Dispatchers.Main).launch {
                // The binder gets a zero-based index, one less than the stored current highlight
                // index.
                textToSpeech.articleWebViewBinder?.highLightWords(textToSpeech.inArticleSearchedText, textToSpeech.inArticleCurrentHighlightedIndex - 1) { count, matchingLineOffset ->
                    textToSpeech.inArticleTotalFoundWordsCount = count
                    textToSpeech.inArticleTotalWordCountLabelView?.let { labelView ->
                        if (count == 0) {
                            // With no matches, the index goes back to 1 and the scroll view
                            // returns to the top.
                            textToSpeech.inArticleCurrentHighlightedIndex = 1
                            textToSpeech.scrollview?.key?.let { key ->
                                handler?.let { handler -> handler.scrollTo(0, 0, true, key) }
                            }
                        } else {
                            handler?.let { handler -> textToSpeech.scroll(handler, matchingLineOffset) }
                        }
                        // For example, the second of five matches shows "2 / 5", and no match
                        // shows "0 / 0" whatever the stored index is.
                        labelView.setData("${if (count == 0) 0 else textToSpeech.inArticleCurrentHighlightedIndex} / $count")
                        handler?.updateSegmentItemUI(ZPlatformUIProtoConstants.ZPSegmentType.container, labelView)
                    }
                }
            }
        }
    }
}
