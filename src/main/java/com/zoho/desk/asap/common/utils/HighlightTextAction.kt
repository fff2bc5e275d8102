/*
 * Highlights the given text through the article web view binder, stores the returned plain HTML on
 * the shared TextToSpeechImpl and scrolls the handler to the match's line offset.
 */
package com.zoho.desk.asap.common.utils

import com.zoho.desk.platform.binder.core.handlers.ZPlatformOnDetailUIHandler

class HighlightTextAction(private val textToSpeech: TextToSpeechImpl, private val text: String, private val caseSensitive: Boolean, private val handler: ZPlatformOnDetailUIHandler) {

    fun highlightText() {
        textToSpeech.articleWebViewBinder?.highLightText(text, caseSensitive) { _, lineOffset, plainHtml ->
            textToSpeech.currentTagRemovedHtml = plainHtml
            textToSpeech.scroll(handler, lineOffset)
        }
    }
}
