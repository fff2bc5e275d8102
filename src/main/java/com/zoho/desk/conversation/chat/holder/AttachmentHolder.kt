/*
 * Shows a chat attachment as a file card with its name, size, download or preview state and a tap
 * action. The base holder's bind sets messageModel and then calls bindContent, which styles the
 * views, fills in name and size, and for ATTACHMENT messages applies the bubble and runs
 * refreshDownloadState; payload updates call only refreshDownloadState. Both methods build the
 * same local path from filesDir, app id, message id and file name and pass it through
 * localFileInFilesDir, so the card's state and the tap target depend on whether that file exists.
 */
package com.zoho.desk.conversation.chat.holder

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.desk.conversation.chat.util.BubbleDrawables
import com.zoho.desk.conversation.chat.util.BubbleUtil
import com.zoho.desk.conversation.chat.util.ZDAttachmentUtil
import com.zoho.desk.conversation.util.ZDColorUtil
import com.zoho.desk.conversation.util.ZDResourceUtil
import com.zoho.desk.conversation.util.ZDUIUtil
import com.zoho.desk.conversation.util.ZDUtil
import com.zoho.desk.filechooser.ZDFileChooserUtil
import com.zoho.gc.gc_base.ZDThemeUtil
import java.io.File

class AttachmentHolder(
    view: View,
    actionListener: ZDChatActionsInterface,
) : BaseChatHolder(view, actionListener) {

    val downloadButton: ImageView = itemView.findViewById(R.id.download)
    val downloadLoader: ProgressBar = itemView.findViewById(R.id.file_download_loader)
    val previewView: TextView = itemView.findViewById(R.id.preview)
    val fileSizeView: TextView = itemView.findViewById(R.id.file_size)
    val fileNameView: TextView = itemView.findViewById(R.id.file_name)
    val holderLayout: ConstraintLayout = itemView.findViewById(R.id.holder)

    /**
     * Tints the loader's spinner with the accent colour and gives the download button a selectable
     * background of radius 15 over the container colour; this runs once per holder, not on every
     * bind.
     */
    init {
        val progressColors = ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT)
        DrawableCompat.setTint(downloadLoader.indeterminateDrawable, progressColors)
        val bgColor = ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.CONTAINER_COLOR)
        val radius = 15
        BubbleDrawables.setSelectableBackground(bgColor, radius, downloadButton)
    }

    override fun bindContent() {
        val chat = messageModel.message.chat
        val attachment = ZDAttachmentUtil.getAttachment(messageModel.message)
        val fileNameColor = ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY)
        val textColor = ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT)

        downloadButton.imageTintList = ZDUIUtil.getTintColorList(textColor)
        fileNameView.setTextColor(fileNameColor)

        previewView.text = ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.PREVIEW)
        previewView.setTextColor(textColor)
        fileSizeView.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.HINT))
        // Replaces the secondary colour that the base holder's init gave the date.
        dateView.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.HINT))

        ZDColorUtil.createCardBgColor(
            ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TERTIARY_BACKGROUND),
            holderLayout
        )

        fileNameView.text = attachment.name
        val fileSize = attachment.size
        if (fileSize.isNotEmpty()) {
            fileSizeView.text =
                "${com.zoho.desk.conversation.chat.util.ZDUtil.bytesToMb(fileSize.toDouble().toLong())} . "
        } else {
            fileSizeView.text = ""
        }

        // Only ATTACHMENT chats get the accent bubble and the download state; for other types
        // those views keep whatever they showed before.
        if (chat.type == "ATTACHMENT") {
            BubbleUtil.applyBubbleBackground(
                messageModel,
                container,
                ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT)
            )

            refreshDownloadState()
        }

        // Local copy of the attachment in the app's files directory
        val path =
            itemView.context.filesDir.absolutePath + "/" + chat.appId + "/" + chat.messageId + "_" + attachment.name
        // With filesDir /f, appId A, messageId M1 and name doc.pdf, the path is /f/A/M1_doc.pdf;
        // the file is null when the path resolves outside filesDir.
        val file = localFileInFilesDir(path)

        // The type is guessed from the local path's name; a null type becomes empty and so falls
        // into the chooser branch.
        val fileType = ZDAttachmentUtil.getMimeType(path) ?: ""
        itemView.setOnClickListener { view ->
            try {
                // Image, video and audio types open in the detail view and all others go through
                // an intent chooser. Each branch tries the local copy first, then attachment.url
                // read as a file path, and does nothing if neither exists.
                if (fileType.contains("image") || fileType.contains("video") || fileType.contains("audio")) {
                    if (file != null && file.exists()) {
                        ZDUtil.openDetailView(itemView.context, file, attachment)
                    } else if (File(attachment.url).exists()) {
                        ZDUtil.openDetailView(itemView.context, File(attachment.url), attachment)
                    }
                } else {
                    if (file != null && file.exists()) ZDFileChooserUtil.openIntentChooser(view.context, file)
                    else if (File(attachment.url).exists()) ZDFileChooserUtil.openIntentChooser(view.context, File(attachment.url))
                }
            } catch (e: Exception) {
                e.message
            }
        }
    }

    override fun updatePayloadContent() {
        refreshDownloadState()
    }

    /**
     * canonicalPath collapses segments such as .. in the app id or name, and the file is returned
     * only when the result lies below filesDir plus a separator. For example, /f/A/../../x
     * resolves outside and yields null, and filesDir itself is not accepted.
     */
    private fun localFileInFilesDir(path: String): File? {
        val baseDir = itemView.context.filesDir.canonicalPath
        val file = File(path)
        return if (file.canonicalPath.startsWith(baseDir + File.separator)) file else null
    }

    fun refreshDownloadState() {
        val chat = messageModel.message.chat
        val attachment = ZDAttachmentUtil.getAttachment(messageModel.message)

        fileNameView.text = attachment.name

        val path =
            itemView.context.filesDir.absolutePath + "/" + chat.appId + "/" + chat.messageId + "_" + attachment.name
        val file = localFileInFilesDir(path)

        // isInvisible keeps the loader's space in the layout, while isVisible = false removes the
        // button and the preview from it.
        if (file != null && file.exists()) {
            downloadButton.isVisible = true
            previewView.isVisible = true
            downloadLoader.isInvisible = true
        } else {
            downloadButton.isVisible = false
            previewView.isVisible = false
            downloadLoader.isVisible = true
        }
    }

}
