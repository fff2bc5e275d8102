package com.zoho.desk.asap.common.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener

/* Stand-in for the help-desk portal SDK (not the real SDK): reads an article aloud with the
   system's TextToSpeech, sentence by sentence (its title first), so that it can pause and go on
   where it stopped; the highlight listener is told each sentence as it is read. */
class ZDPTextToSpeechUtil {
    private var tts: TextToSpeech? = null
    private var ready = false
    private var pendingPlay = false
    private var title = ""
    private var sentences: List<String> = emptyList()
    private var current = 0
    private var rate = 1f

    /** True while reading. */
    var isSpeaking = false
        private set
    private var highLightListener: ((String, Boolean) -> Unit)? = null
    private var onFinished: (() -> Unit)? = null
    private val main = Handler(Looper.getMainLooper())

    fun initialiseTTS(context: Context, title: String) {
        this.title = title
        tts = TextToSpeech(context) { status ->
            ready = status == TextToSpeech.SUCCESS
            if (ready && pendingPlay) {
                pendingPlay = false
                speakFromCurrent()
            }
        }
        tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) {
                val index = utteranceId.toIntOrNull() ?: return
                main.post {
                    current = index
                    highLightListener?.invoke(all().getOrElse(index) { "" }, false)
                }
            }

            override fun onDone(utteranceId: String) {
                val index = utteranceId.toIntOrNull() ?: return
                if (index == all().size - 1) main.post {
                    isSpeaking = false
                    current = 0
                    onFinished?.invoke()
                }
            }

            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String) {
            }
        })
    }

    fun setTitle(title: String) {
        this.title = title
    }

    /** The article's plain text, read after the title. */
    fun setContentToSpeech(content: String) {
        sentences = content.split(Regex("(?<=[.!?])\\s+|\\n+")).map { it.trim() }.filter { it.isNotEmpty() }
        current = 0
    }

    fun changeSpeechRate(rate: Float, isPlaying: Boolean) {
        this.rate = rate
        tts?.setSpeechRate(rate)
    }

    /** Starts reading, pauses it, or goes on from the sentence it paused in. */
    fun playPauseResume() {
        if (isSpeaking) {
            stop()
        } else if (!ready) {
            pendingPlay = true
            isSpeaking = true
        } else {
            speakFromCurrent()
        }
    }

    private fun all() = if (title.isEmpty()) sentences else listOf(title) + sentences

    private fun speakFromCurrent() {
        isSpeaking = true
        val texts = all()
        for (index in current until texts.size) {
            tts?.speak(texts[index], if (index == current) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD, null, index.toString())
        }
    }

    fun stop() {
        isSpeaking = false
        pendingPlay = false
        tts?.stop()
    }

    /** Stops and goes back to the start. */
    fun reset() {
        stop()
        current = 0
    }

    /** The sentence being read (or paused in). */
    fun getSpeechedWord(): String = all().getOrElse(current) { "" }

    fun setHighLightListener(listener: (String, Boolean) -> Unit) {
        highLightListener = listener
    }

    /** onFinished runs when the whole article has been read. */
    fun resetContent(onFinished: () -> Unit) {
        this.onFinished = onFinished
    }
}
