package com.zoho.desk.conversation.chat.util

import com.zoho.desk.conversation.pojo.Message

/** The helpers of this file, called as MessageLayoutUtil.fn(). */
internal object MessageLayoutUtil {
@JvmName("isRichMessageOf")
internal fun isRichMessage(message: Message): Boolean = message.isRichMessage()

/*
* Weighs the message's layouts: image, video and audio count 5,
* input, submit, text, HTML and the skip button count 0, any other layout 1.
* A message with a URL or URL_LAST layout is never rich; otherwise it is
* when the weight reaches 5.
*/
internal fun Message.isRichMessage(): Boolean {
    var count = 0
    layouts.forEach {
        count += when (it.type) {
            "IMAGE",
            "VIDEO",
            "AUDIO" -> 5
            "INPUT",
            "SUBMIT",
            "TEXT",
            "HTML" -> 0
            "BUTTON" -> {
                // Only a BUTTON with id "Skip" adds nothing. Example: one image (5) makes a
                // message rich, and so do five ordinary buttons (5 × 1).
                if (it.id=="Skip") {
                    0
                }else {
                    1
                }
            }
            else -> 1
        }
    }
    layouts.apply {
        if (isNotEmpty()) {
            forEach {
                // Checked after weighing, so a URL layout rules out rich whatever the weight.
                if (it.type == "URL" || it.type == "URL_LAST") {
                    return false
                }
            }
        }
    }
    return count >= 5
}
}
