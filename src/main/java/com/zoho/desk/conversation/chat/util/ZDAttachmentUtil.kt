/*
 * Reads a message's attachment details from the JSON in its chat typeObject with Gson, and guesses
 * a MIME type from a URL's file extension.
 */
package com.zoho.desk.conversation.chat.util

import android.webkit.MimeTypeMap
import com.google.gson.Gson
import com.zoho.desk.conversation.pojo.Message
import com.zoho.desk.conversation.pojo.ZDAttachment

internal class ZDAttachmentUtil {
    companion object {

        fun getAttachment(message: Message): ZDAttachment {
            return Gson().fromJson(message.chat.typeObject, ZDAttachment::class.java)
        }

        /**
         * For example, "a/b.png" gives "png" and then "image/png"; an unknown extension gives
         * null.
         */
        fun getMimeType(url: String?): String? {
            var type: String? = null
            val extension = MimeTypeMap.getFileExtensionFromUrl(url)
            if (extension != null) {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            }
            return type
        }
    }
}
