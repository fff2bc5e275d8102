/*
 * Converts the initial tag-removed HTML to plain text through the web view binder, passes it to
 * the TTS utility, then updates the listen button state.
 */
package com.zoho.desk.asap.common.utils

import com.zoho.desk.platform.binder.core.handlers.ZPlatformOnDetailUIHandler

class StartTextToSpeechAction(private val textToSpeech: TextToSpeechImpl, private val handler: ZPlatformOnDetailUIHandler) {

    fun startTextToSpeech() {
        textToSpeech.articleWebViewBinder?.getAsPlainText(textToSpeech.initialTagRemovedHtmlContent) { plainText, _ ->
            textToSpeech.ttsUtil?.setContentToSpeech(plainText)
        }
        textToSpeech.listenButtonState(handler)
    }
}
