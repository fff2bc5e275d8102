package com.zoho.im.chat.network

import android.webkit.MimeTypeMap
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink
import java.io.File

/** Stand-in: a file upload body that reports its progress in percent. */
class FileRequestBody(private val file: File, private val listener: UploadProgressListener) : RequestBody() {

    interface UploadProgressListener {
        fun onStart()
        fun onProgress(progress: Int)
        fun onComplete()
    }

    override fun contentType(): MediaType? =
        (MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension) ?: "application/octet-stream").toMediaTypeOrNull()

    override fun contentLength(): Long = file.length()

    override fun writeTo(sink: BufferedSink) {
        listener.onStart()
        val total = file.length().coerceAtLeast(1)
        var written = 0L
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                sink.write(buffer, 0, n)
                written += n
                listener.onProgress((written * 100 / total).toInt())
            }
        }
        listener.onComplete()
    }
}
