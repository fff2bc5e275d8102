/*
 * Schedules background downloads for the media in a chat message through WorkManager.
 * enqueueDownloads takes the media layouts of a LAYOUT message or the single attachment of an
 * ATTACHMENT message and computes each local target path under the storage directory. A
 * ZDDownloadWorker request is enqueued only when that path stays inside the directory and no file
 * exists there yet. The worker receives the URL, file name, message and app ids, message type and
 * domain as input data.
 */
package com.zoho.gc.usecases

import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import com.google.gson.Gson
import com.zoho.desk.conversation.chat.util.ZDAttachmentUtil
import com.zoho.desk.conversation.pojo.Message
import com.zoho.im.chat.WorkEnqueuer
import com.zoho.im.chat.network.ZDDownloadWorker
import com.zoho.im.chat.util.ChatHelper
import java.io.File
import java.util.Hashtable
import kotlin.coroutines.CoroutineContext

class AttachmentDownloadManager(var domain : String,private val directoryPathForFileStorage: String, ioDispatcher: CoroutineContext, private val workerImpl: WorkEnqueuer) {

   fun enqueueDownloads(message: Message) {
        if (message.chat.type == "LAYOUT") {
            val layouts = message.layouts
            for (layout in layouts) {
                // Only AUDIO, IMAGE and VIDEO layouts are downloaded; every other layout type is
                // skipped.
                if (layout.type == "AUDIO" || layout.type == "IMAGE" || layout.type == "VIDEO") {
                    val appDir = File(directoryPathForFileStorage, message.chat.appId)
                    val fileName1 = ChatHelper.normalizeFileName(layout.id)
                    val file = File(appDir.absolutePath,fileName1)
                    // An existing file means the media is already on disk, so no work is queued
                    // again.
                    if(isInsideStorage(file) && !file.exists()) {
                        // layout.content is JSON whose source key is the download URL; a missing
                        // key leaves url null.
                        val src = Gson().fromJson(layout.content, Hashtable::class.java)["source"] as String?
                        val downloadWork = OneTimeWorkRequest.Builder(ZDDownloadWorker::class.java)
                        val downloadWorkData = Data.Builder()
                        downloadWorkData.putString("url", src)
                        downloadWorkData.putString("fileName", fileName1)
                        downloadWorkData.putString("messageId", message.chat.messageId)
                        downloadWorkData.putString("layoutId", layout.id)
                        downloadWorkData.putString("downloadFor", message.chat.type)
                        downloadWorkData.putString("appId", message.chat.appId)
                        downloadWorkData.putString("domain", domain)
                        downloadWork.setInputData(downloadWorkData.build())
                        val downloadWorkRequest = downloadWork.build()
                        // layout.id is the work key here, while attachments below use the message
                        // id.
                        workerImpl.enqueueWork(downloadWorkRequest, layout.id)
                    }
                }
            }
        } else if (message.chat.type == "ATTACHMENT") {
            val attachment = ZDAttachmentUtil.getAttachment(message)
            // Stored as appId/messageId_name, e.g. message m1 with attachment a.pdf becomes
            // dir/appId/m1_a.pdf; the same name goes into the input data.
            val fileName = "$directoryPathForFileStorage/${message.chat.appId}/${message.chat.messageId}_${attachment.name}"
            if(isInsideStorage(File(fileName)) && !File(fileName).exists()) {
                val src = attachment.url
                val downloadWork = OneTimeWorkRequest.Builder(ZDDownloadWorker::class.java)
                val downloadWorkData = Data.Builder()
                downloadWorkData.putString("url", src)
                downloadWorkData.putString("fileName", message.chat.messageId + "_" + attachment.name)
                downloadWorkData.putString("messageId", message.chat.messageId)
                downloadWorkData.putString("downloadFor", message.chat.type)
                downloadWorkData.putString("appId", message.chat.appId)
                downloadWorkData.putString("domain", domain)
                downloadWork.setInputData(downloadWorkData.build())
                val downloadWorkRequest = downloadWork.build()
                workerImpl.enqueueWork(downloadWorkRequest, message.chat.messageId)
            }
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first: with base
     * /data/files, appId "x" and name "../../y", the path becomes /data/y and is rejected.
     * Path.startsWith matches whole name elements, so /data/files2 is not inside /data/files, and
     * a path equal to the base is also refused.
     */
    private fun isInsideStorage(file: File): Boolean {
        val base = File(directoryPathForFileStorage).canonicalFile.toPath()
        val target = file.canonicalFile.toPath()
        return target != base && target.startsWith(base)
    }

}
