/*
 * Uploads a file attached to a chat message and records the upload state on that message's INPUT
 * layout as a JSON string. uploadAttachment sends the request through requestAttachmentUpload,
 * which attaches an AttachmentProgressListener so that progress is written back through
 * setInputLayoutValue while the upload runs. On success, a final JSON value with progress 100, the
 * attachment id, the path and the type replaces that progress value. Every outcome is returned as
 * a Result instead of being thrown, and clearInputLayout resets the layout to an empty, unselected
 * value.
 */
package com.zoho.gc.usecases

import com.google.gson.Gson
import com.zoho.desk.conversation.chat.database.NewChatDataStoreInterface
import com.zoho.desk.conversation.pojo.Message
import com.zoho.gc.gc_base.ZInternalUtil
import com.zoho.gc.network.GCNetworkService
import com.zoho.im.chat.database.ZDGCSessionEntity
import com.zoho.im.chat.exceptions.ChatException
import com.zoho.im.chat.exceptions.UploadException
import com.zoho.im.chat.pojo.ZDGCAttachment
import com.zoho.im.chat.pojo.ZDNewGCAttachment
import com.zoho.im.chat.util.ChatUtils
import com.zoho.im.chat.util.ResponseUtils
import retrofit2.Response
import java.io.File
import java.net.UnknownHostException

class AttachmentUploader(
    private val appId: String,
    sessionId: String,
    private val integOrgId: String,
    private val networkClient: GCNetworkService?,
    private val chatDataStore: NewChatDataStoreInterface,
) {
    /**
     * On success, returns the message paired with the server's attachment. A success with a null
     * body, or a parsed response that is neither success nor failure, becomes a generic
     * ChatException.
     */
    suspend fun uploadAttachment(
        message: Message,
        session: ZDGCSessionEntity,
        path: String,
        messageText: String
    ): Result<Pair<Message, ZDGCAttachment>> {
        return try {
            val response = ResponseUtils.parser.parseResponse(
                requestAttachmentUpload(message, File(path), session)
            )

            if (response.isSuccess) {
                response.getOrNull()?.let { attachment ->
                    val attachmentObject = attachment.attachment
                    val attachmentParameters = HashMap<String, Any>()
                    attachmentParameters["attachments"] =
                        "[" + attachmentObject.id + "]"
                    attachmentParameters["message"] = messageText
                    // Progress 100 marks completion, and this value overwrites the last progress
                    // JSON that the listener wrote.
                    val map =
                        hashMapOf(
                            "progress" to 100,
                            "attachmentId" to attachmentObject.id,
                            "path" to path,
                            "type" to attachmentObject.type
                        ) as HashMap<String, Any>
                    val stringMap = Gson().toJson(map)
                    setInputLayoutValue(message, stringMap)

                    Result.success(Pair(message, attachmentObject))
                } ?: Result.failure(ChatException("SOMETHING_WENT_WRONG", "ERROR", 0))
            } else if (response.isFailure) {
                response.exceptionOrNull()?.let { Result.failure(it) }
                    ?: Result.failure(ChatException("SOMETHING_WENT_WRONG", "ERROR", 0))
            } else
                Result.failure(ChatException("SOMETHING_WENT_WRONG", "ERROR", 0))
        } catch (exception: Exception) {
            // An UnknownHostException is returned as it is. Every other exception is wrapped in an
            // UploadException that carries the message's chat messageId.
            val parsedException = if (exception is UnknownHostException) {
                exception
            } else {
                (UploadException(exception.message, message.chat.messageId))
            }

            Result.failure(parsedException)
        }
    }

    private suspend fun requestAttachmentUpload(
        message: Message,
        file: File,
        session: ZDGCSessionEntity,
    ): Response<ZDNewGCAttachment> {
        val authHeaders = ChatUtils.getAuthHeaders(appId)
        // networkClient must be non-null here. A null client throws NullPointerException, and the
        // catch in uploadAttachment turns it into an UploadException.
        return networkClient!!.uploadAttachment(
            integOrgId,
            session.sessionId,
            file,
            HashMap(),
            AttachmentProgressListener(file, this, message),
            authHeaders
        )
    }

    fun clearInputLayout(message: Message) {
        setInputLayoutValue(message, "")
    }

    // Stores the value on the message's INPUT layout and marks it selected when non-empty
    fun setInputLayoutValue(message: Message, value: String) {
        val chatLayouts = message.chatLayouts
        // A message with no chat layouts is left unchanged, and nothing is persisted.
        if (chatLayouts.isEmpty()) {
            return
        }
        message.combineLayout().firstOrNull { it.first.type == "INPUT" }?.let {
            it.second.value = value
            it.second.selected = value.isNotEmpty()
        }
        // The whole layout list is saved, even when no INPUT layout was found.
        chatDataStore.updateChatLayout(chatLayouts)
    }
}
