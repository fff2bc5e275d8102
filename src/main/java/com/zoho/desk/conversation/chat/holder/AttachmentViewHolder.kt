/*
 * Binds a chat attachment message into a row with an optional quoted caption, a type icon picked
 * from the attachment's type string, and a rounded preview image. The preview comes from a local
 * file. It first tries the per-app copy under filesDir named appId/messageId_name, then falls back
 * to the path held in the attachment's url, and loads nothing if neither exists. The type view's
 * tag remembers the loaded path, so payload updates re-enter loadPreview without reloading.
 * bindContent clears that tag first so a recycled row loads afresh. Tapping the preview resolves
 * the same file again and opens it through ZDUtil.openDetailView.
 */
package com.zoho.desk.conversation.chat.holder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.chat.ChatModelStringBuilder
import com.zoho.desk.conversation.chat.NewChatModel
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.desk.conversation.chat.util.BubbleUtil
import com.zoho.desk.conversation.chat.util.RoundedImageLoader
import com.zoho.desk.conversation.chat.util.ZDAttachmentUtil
import com.zoho.desk.conversation.pojo.Chat
import com.zoho.desk.conversation.pojo.ZDAttachment
import com.zoho.desk.conversation.util.ZDUtil
import com.zoho.gc.gc_base.ZDThemeUtil
import com.zoho.gc.gc_base.ZDThemeUtil.ZDColorEnum
import java.io.File

class AttachmentViewHolder(view: View, actionListener: ZDChatActionsInterface) :
    BaseChatHolder(view, actionListener) {

    internal val previewView = itemView.findViewById<ImageView>(R.id.preview)
    /**
     * Its tag also holds the path of the loaded preview; null means nothing has been loaded for
     * the current bind.
     */
    internal val fileTypeView = itemView.findViewById<ImageView>(R.id.file_type)
    internal val descriptionView = itemView.findViewById<TextView>(R.id.description)

    init {
        descriptionView.setTextColor(ZDThemeUtil.getColor(ZDColorEnum.COLOR_ON_PRIMARY))
    }

    override fun bindContent() {
        val message = messageModel.message.chat

        // A caption is shown only for non-empty text on a message whose status isn't "ERROR", with
        // an opening quote mark in front, e.g. "hi" becomes "“ hi".
        if (message.message.isNotEmpty() && message.status != "ERROR") {
            descriptionView.visibility = View.VISIBLE
            descriptionView.text = ChatModelStringBuilder.create("“ ").append(message.message)
                .toString()
        } else {
            descriptionView.visibility = View.GONE
        }

        // Holders are recycled, so the old drawable and tag are cleared first; otherwise a row
        // could keep another message's preview and loadPreview would return early on the stale
        // tag.
        previewView.setImageDrawable(null)
        fileTypeView.tag = null
        val attachment = ZDAttachmentUtil.getAttachment(messageModel.message)
        // The type is matched by substring, so "image/png" picks the image icon. Other types show
        // no type icon.
        when {
            attachment.type.contains("audio") -> fileTypeView.setImageResource(R.drawable.zd_attachment_audio_type)
            attachment.type.contains("video") -> fileTypeView.setImageResource(R.drawable.zd_attachment_video_type)
            attachment.type.contains("image") -> fileTypeView.setImageResource(R.drawable.zd_attachment_image_type)
            else -> fileTypeView.setImageDrawable(null)
        }
        // Only messages of type "ATTACHMENT" get the bubble and a preview; other types keep just
        // the caption and icon.
        if (message.type == "ATTACHMENT") {
            BubbleUtil.applyBubbleBackground(
                messageModel,
                container,
                ZDThemeUtil.getColor(ZDColorEnum.COLOR_ACCENT)
            )
            loadPreview(messageModel)
        }

        previewView.setOnClickListener { openAttachment(this, message, attachment, it) }
    }

    @Suppress("LABEL_NAME_CLASH")
    private fun loadPreview(messageModel: NewChatModel) {
        val message = messageModel.message
        val attachment = ZDAttachmentUtil.getAttachment(messageModel.message)
        val chat = message.chat
        // The app-local copy lives at filesDir/appId/messageId_name, e.g. filesDir/7/42_photo.jpg
        // for app 7 and message 42.
        val filePath =
            itemView.context.filesDir.absolutePath + "/" + chat.appId + "/" + chat.messageId + "_" + attachment.name
        var file: File = File(filePath)
        attachment.url
        // A preview that is already loaded is not loaded again
        if (fileTypeView.tag != null) {
            return
        }

        val sdCardUri =
            if (file.exists() && isInsideDir(itemView.context.filesDir, file)) {
                file.absolutePath
            } else {
                if (File(attachment.url).exists()) {
                    val sdFile = File(attachment.url)
                    sdFile.absolutePath
                } else {
                    // With neither file present the tag stays null, so a later payload update
                    // tries again.
                    return
                }
            }

        fileTypeView.tag = sdCardUri
        RoundedImageLoader.loadRoundedImage(previewView, sdCardUri)
    }

    override fun updatePayloadContent() {
        loadPreview(messageModel)
    }


    companion object {
        /**
         * Canonical paths resolve ".." and symlinks, and the added separator keeps a sibling such
         * as /data/files2 from matching /data/files.
         */
        internal fun isInsideDir(dir: File, file: File): Boolean =
            file.canonicalPath.startsWith(dir.canonicalPath + File.separator)

        /**
         * Resolves the file the same way as loadPreview, trying the local copy inside filesDir
         * first and then the url path; if neither exists the tap does nothing.
         */
        private fun openAttachment(holder: AttachmentViewHolder, chat: Chat, attachment: ZDAttachment, view: View){
            val filePath =
                holder.itemView.context.filesDir.absolutePath + "/" + chat.appId + "/" +
                        chat.messageId + "_" + attachment.name
            var file: File = File(filePath)
            if (file.exists() && isInsideDir(holder.itemView.context.filesDir, file)) {
                ZDUtil.openDetailView(holder.itemView.context,file, attachment)
            } else {
                val sdCardUri = if (File(attachment.url).exists()) {
                    val sdFile = File(attachment.url)
                    sdFile
                } else {
                    return
                }
                ZDUtil.openDetailView(holder.itemView.context,sdCardUri, attachment)
            }
        }
    }
}
