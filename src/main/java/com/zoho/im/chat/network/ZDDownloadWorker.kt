/*
 * WorkManager job that downloads a file from a URL in its input data, saves it on the device and
 * writes the saved path back into a stored chat message. doWork reads the inputs and auth headers.
 * downloadMedia then builds a Retrofit client whose base URL is the download URL's scheme and
 * host, fetches the body and passes it to ChatHelper to save. The downloadFor input decides
 * whether the path goes into a message layout's value or into the url of the message's attachment
 * JSON. Each step blocks the worker thread, and doWork returns success once it finishes, whether
 * or not a file was saved.
 */
package com.zoho.im.chat.network

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.zoho.desk.conversation.chat.database.NewChatDataStoreFactory
import com.zoho.desk.conversation.pojo.ZDAttachment
import com.zoho.gc.gc_base.Logger
import com.zoho.gc.gc_base.ZInternalUtil
import com.zoho.gc.gc_base.ZohoNetworkProvider
import com.zoho.im.chat.util.ChatHelper
import com.zoho.im.chat.util.ChatUtils
import com.zoho.im.chat.util.ResponseUtils
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ZDDownloadWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {
    /**
     * Missing optional inputs become empty strings. A null or empty url skips all work.
     */
    override fun doWork(): Result {

        val url = inputData.getString("url")
        val fileName = inputData.getString("fileName") ?: ""
        val messageId = inputData.getString("messageId") ?:""
        val layoutId = inputData.getString("layoutId") ?:""
        val downloadFor = inputData.getString("downloadFor") ?:""
        val appId = inputData.getString("appId") ?:""
        val domain = inputData.getString("domain") ?:""
        // Parsed as (url?.length ?: 0) > 0, so a null url counts as length 0 and is skipped.
        if(url?.length ?: 0 > 0) {
            // The download blocks this worker thread, so doWork returns only once it has ended.
            runBlocking(Dispatchers.IO) {
                ZInternalUtil.serviceType
                // Auth headers for this appId are fetched before the download and sent with the
                // request.
                val headers = ChatUtils.getAuthHeaders(appId)

                downloadMedia(this@ZDDownloadWorker, url!!, fileName, messageId, appId, layoutId, downloadFor, headers)
            }
        }

        // Success is returned even when the url was empty or the download failed, so WorkManager
        // does not retry the job.
        return Result.success()
    }

    companion object {

        /**
         * Steps run in this order: derive the base URL, build the client, fetch, parse, save, then
         * update the database. A failure before saving leaves the stored message unchanged.
         */
        private fun downloadMedia( worker: ZDDownloadWorker, url: String, fileName: String, messageId: String, appId: String, layoutId: String, downloadFor: String, headers: HashMap<String, Any>) {
            Logger.checkAndLogMessage("media url to be downloaded $url")
            ChatNetworkProvider()
            var baseUrl: String? = null
            try {
                val localUrl = URL(url)
                baseUrl = "${localUrl.protocol}://${localUrl.host}"
            } catch (e: Exception) {
                // an invalid URL skips the download
                Logger.checkAndLogMessage("media url could not be parsed $url")
                return
            }
            val okhttpClient = ZohoNetworkProvider.clientBuilder
                .addInterceptor(DomainInterceptor(baseUrl!!)).build()
            val retrofit = Retrofit.Builder().baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(okhttpClient)
                .build()
            val build = retrofit.create(AttachmentApi::class.java)
            runBlocking(Dispatchers.IO) {
                try {
                    val downloadAttachment =
                        build.downloadAttachment(url, HashMap(), headers)
                    val parseResponse =
                        ResponseUtils.parser.parseResponse(downloadAttachment)
                    // On a non-success result nothing is saved and no record changes. On success,
                    // getOrNull()!! expects the parsed body to be present.
                    if (parseResponse.isSuccess) {
                        val savedFileAbsolutePath = ChatHelper.saveResponseToFile(
                            worker.applicationContext,
                            appId,
                            fileName,
                            parseResponse.getOrNull()!!
                        )
                        // Any other downloadFor value, including the empty default, saves the file
                        // but updates no record.
                        if(downloadFor == "LAYOUT"){
                            updateLayoutValue(worker, messageId, savedFileAbsolutePath, layoutId)
                        } else if(downloadFor == "ATTACHMENT"){
                            updateAttachmentUrl(worker, messageId, savedFileAbsolutePath)
                        }
                    }
                } catch (e: Exception) {
                    // download failures are ignored
                }
                }
        }

        /**
         * Loads the message by id and decodes its typeObject JSON as ZDAttachment. It sets the
         * saved path as the attachment's url and writes the re-encoded JSON back with updateChat.
         * An unknown messageId changes nothing.
         */
        private fun updateAttachmentUrl( worker: ZDDownloadWorker, messageId: String, url: String){
            runBlocking(Dispatchers.IO) {
                val chatDatabase = NewChatDataStoreFactory.create(worker.applicationContext)
                val newchatLocal = chatDatabase.findMessage(messageId)
                if (newchatLocal != null) {
                    val newchat = newchatLocal.chat
                    val gson = Gson()
                    val messageContent = gson.fromJson(
                        newchat.typeObject,
                        ZDAttachment::class.java
                    )
                    messageContent.setUrl(url)
                    val json = gson.toJson(messageContent)
                    newchat.typeObject = json
                    chatDatabase.updateChat(newchat)

                }
            }
        }

        /**
         * Finds the first layout of the message whose id equals layoutId, sets its value to the
         * saved path and stores only that layout. A missing message or layout changes nothing.
         */
        private fun updateLayoutValue( worker: ZDDownloadWorker, messageId: String, value: String, layoutId: String){
            runBlocking(Dispatchers.IO) {
                val chatDatabase = NewChatDataStoreFactory.create(worker.applicationContext)
                val newchatLocal = chatDatabase.findMessage(messageId)
                if (newchatLocal != null) {
                    val frameLayout =
                        newchatLocal.chatLayouts.find { it.id == layoutId }
                    if (frameLayout != null){
                        frameLayout?.let { it.value = value }
                        frameLayout?.let { chatDatabase.updateChatLayout(ArrayList(listOf(it))) }
                    }
                }
            }
        }

    }
}
