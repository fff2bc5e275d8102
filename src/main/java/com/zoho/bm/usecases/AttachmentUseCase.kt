/*
 * Creates a local placeholder message for a file the user picked, uploads the file, and keeps the
 * message's INPUT layout in step with the upload in the chat store. createFileMessage runs first
 * and stores the message that uploadFile and the progress listener later update. While the upload
 * runs, the listener writes progress JSON into the INPUT layout. On success, uploadFile writes a
 * final value holding progress 100 and the server attachment id. clearInputLayout resets that
 * value to empty. uploadFile reports its failures as a failed kotlin Result instead of throwing
 * them.
 */
package com.zoho.bm.usecases

import com.google.gson.Gson
import com.zoho.bm.network.RemoteDataHandler
import com.zoho.desk.conversation.chat.database.NewChatDataStoreInterface
import com.zoho.desk.conversation.pojo.Message
import com.zoho.im.chat.database.ZDGCSessionEntity
import com.zoho.im.chat.exceptions.ChatException
import com.zoho.im.chat.exceptions.UploadException
import com.zoho.im.chat.network.FileRequestBody
import com.zoho.im.chat.pojo.ZDGCAttachment
import com.zoho.im.chat.pojo.ZDGCFile
import com.zoho.im.chat.util.ChatHelper
import com.zoho.im.chat.util.ResponseUtils
import com.zoho.im.chat.util.ChatUtils.getAuthHeaders
import com.zoho.im.chat.util.ChatUtils.getMimeCategory
import java.io.File
import java.util.concurrent.CancellationException
import retrofit2.Response

class AttachmentUseCase(
    private val appId: String,
    private val newChatDataStore: NewChatDataStoreInterface,
    private val remoteDataHandler: RemoteDataHandler
) {

    fun createFileMessage(filePath: String, displayMessage: String,entity: ZDGCSessionEntity): Message {
        val file = File(filePath)
        val type: String = getMimeCategory(filePath)
        // size comes from File.length(), which is 0 for a missing file. url holds the local path,
        // and attachmentId stays empty until the server assigns one.
        var payload = Gson().toJson(linkedMapOf("size" to file.length().toString(), "type" to type, "url" to filePath, "name" to file.name, "attachmentId" to ""))
        val inputPayLoad = AttachmentPayloadBuilder.buildAttachmentPayload(payload);
        // Replaces the empty displayMessage set by the builder.
        inputPayLoad["displayMessage"] = displayMessage
        val message = ChatHelper.parseMessage(inputPayLoad, entity.sessionId, appId)
        // Stored before any upload, so later layout updates have a persisted message to change.
        newChatDataStore.insertMessages(arrayListOf(message))
        return message
    }

    suspend fun uploadFile(
        message: Message,
        entity: ZDGCSessionEntity,
        filePath: String,
        displayMessage: String
    ): kotlin.Result<Pair<Message, ZDGCAttachment?>> {
        return try {
            val parser = ResponseUtils.parser
            val file = File(filePath)
            val raw = fetchUploadResponse(message, file, entity)
            // A parse failure is passed on as it is, or replaced by a generic ChatException if it
            // carries no exception.
            val parsed = parser.parseResponse<ZDGCFile>(raw)

            if (parsed.isSuccess) {
                val zdgcFile = parsed.getOrNull()
                if (zdgcFile != null) {
                    // Only the first returned attachment is used. With an empty list the result is
                    // still a success paired with null, and the layout keeps its last progress
                    // value.
                    val attachment = zdgcFile.attachmentList.firstOrNull()
                    attachment?.let {
                        val payload = HashMap<String, Any>()
                        payload["attachments"] = "[${attachment.id}]";
                        payload["message"] = displayMessage
                        // Unlike progress updates, this final value also carries attachmentId and
                        // type, for example progress 100 with the attachment id a1 and its type.
                        val map = hashMapOf<String, Any>("progress" to 100,"attachmentId" to attachment.id,"path" to filePath, "type" to attachment.type)
                        val json = Gson().toJson(map)
                        setInputLayoutValue(message, json)
                    }
                    Result.success(Pair(message, attachment))
                } else {
                    Result.failure(ChatException("SOMETHING_WENT_WRONG", "ERROR", 0))
                }
            } else {
                Result.failure(
                    parsed.exceptionOrNull() ?: ChatException(
                        "SOMETHING_WENT_WRONG",
                        "ERROR",
                        0
                    )
                )
            }
        } catch (e: Exception) {
            // A cancellation becomes an UploadException that holds this message's id, and any
            // other exception is returned unchanged.
            val errorToEmit = if (e is CancellationException) {
                UploadException(e.message, message.chat.messageId)
            } else {
                e
            }
            Result.failure(errorToEmit)
        }
    }



    suspend fun fetchUploadResponse(
        message: Message,
        file: File,
        entity: ZDGCSessionEntity
    ): Response<ZDGCFile> {
        // Auth headers are looked up for appId on each call, and the filePart map is empty, so no
        // extra form keys are added.
        val authHeaders = getAuthHeaders(appId)
       return remoteDataHandler.uploadAttachment(
            entity.sessionId,
            file,
            hashMapOf(),
            UploadProgressListener(file, this, message),
            authHeaders
        )
    }


    /**
     * Each progress callback writes progress and the absolute path into the message's INPUT
     * layout; for example, 40 percent gives progress 40. onStart and onComplete do nothing.
     */
    class UploadProgressListener(val file: File, private val attachmentUseCase: AttachmentUseCase, private val message: Message) : FileRequestBody.UploadProgressListener {
        override fun onStart() {}
        override fun onProgress(percentage: Int) {
           val map = hashMapOf<String, Any>("progress" to percentage, "path" to file.absolutePath)
            val json = Gson().toJson(map)
            attachmentUseCase.setInputLayoutValue(message, json)
        }
        override fun onComplete() {}
    }

    fun clearInputLayout(message: Message){
        // An empty value also sets selected to false, because selected tracks whether the value is
        // non-empty.
        setInputLayoutValue(message, "")
    }

    private fun setInputLayoutValue(message: Message, value: String){
        val layouts = message.chatLayouts
        // Messages without chatLayouts are left unchanged. Otherwise the whole layout list is
        // saved, even when no INPUT entry is found.
        if (layouts.isNotEmpty()) {
            // Only the first pair whose first element has type INPUT is changed.
            val inputLayout = message.combineLayout().find { it.first.type == "INPUT" }
            inputLayout?.let {
                it.second.value = value
                it.second.selected = value.length > 0
            }
            newChatDataStore.updateChatLayout(layouts)

        }
    }
}
