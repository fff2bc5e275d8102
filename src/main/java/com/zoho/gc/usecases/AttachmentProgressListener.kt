/*
 * Turns each upload progress tick for one file into a Gson JSON object holding the progress and
 * the file's absolute path, and writes it to the message through the uploader's
 * setInputLayoutValue.
 */
package com.zoho.gc.usecases

import com.google.gson.Gson
import com.zoho.desk.conversation.pojo.Message
import com.zoho.im.chat.network.FileRequestBody.UploadProgressListener
import java.io.File

class AttachmentProgressListener(private val file: File, private val uploader: AttachmentUploader, private val message: Message) :
    UploadProgressListener {

    override fun onStart() {
    }

    override fun onProgress(progress: Int) {
        val map = hashMapOf("progress" to progress, "path" to file.absolutePath) as HashMap<String, Any>
        val stringMap = Gson().toJson(map)
        uploader.setInputLayoutValue(message, stringMap)
    }

    override fun onComplete() {
    }
}
