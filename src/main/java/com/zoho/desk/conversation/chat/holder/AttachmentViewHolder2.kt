/*
 * Shared base for attachment bubbles. bindContent picks a file-type icon from the attachment's
 * type, applies the left-bubble background, shows the message text as a quoted caption and then
 * calls the subclass's refreshPreview. updateLayouts re-runs only refreshPreview. getCachedFile
 * gives subclasses the local file whose existence decides what the preview shows.
 */
package com.zoho.desk.conversation.chat.holder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.desk.conversation.chat.util.BubbleUtil
import com.zoho.desk.conversation.chat.util.ZDAttachmentUtil
import com.zoho.gc.gc_base.ZDThemeUtil
import java.io.File

internal abstract class AttachmentViewHolder2(view: View, actionListener: ZDChatActionsInterface) : ChatMessageHolder(view, actionListener) {
    val description: TextView = itemView.findViewById(R.id.description)
    /**
     * Nullable because a layout may lack the file_type view. Every use goes through ?., so such
     * layouts skip the icon.
     */
    val fileTypeIcon: ImageView? = itemView.findViewById(R.id.file_type)

    override fun bindContent() {
        container.background = null
        val chat = messageModel.message.chat
        val attachment = ZDAttachmentUtil.getAttachment(messageModel.message)
        // Checked in order, so the first match wins. A type matching none of these clears the icon.
        if (attachment.type.contains("audio")) {
            fileTypeIcon?.setImageResource(R.drawable.zd_attachment_audio_type)
        } else if (attachment.type.contains("video")) {
            fileTypeIcon?.setImageResource(R.drawable.zd_attachment_video_type)
        } else if (attachment.type.contains("image")) {
            fileTypeIcon?.setImageResource(R.drawable.zd_attachment_image_type)
        } else {
            fileTypeIcon?.setImageDrawable(null)
        }
        BubbleUtil.applyBubbleBackground(
            messageModel, container,
            ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.LEFT_BUBBLE_COLOR)
        )
        // Whitespace-only text hides the caption. Otherwise the text is shown after an opening
        // quote mark.
        description.setVisibility(if (chat.message.trim().isEmpty()) View.GONE else View.VISIBLE)
        description.setText("“ " + chat.message)
        description.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY))

        refreshPreview()
    }

    abstract fun refreshPreview()

    /**
     * Final, so every subclass refresh goes through refreshPreview alone.
     */
    final override fun updateLayouts() {
        refreshPreview()
    }

    /**
     * Only computes where the attachment would be cached; the caller checks exists() to learn
     * whether it is there. Example: appId "A", messageId "M" and name "f.pdf" give
     * <filesDir>/A/M_f.pdf.
     */
    fun getCachedFile(): File {
        val message = messageModel.message
        val attachment = ZDAttachmentUtil.getAttachment(messageModel.message)
        val chat = message.chat
        var cachedPath =
            itemView.context.filesDir.absolutePath + "/" + chat.appId + "/" + chat.messageId + "_" + attachment.name
        val file = File(cachedPath)
        // A path that leaves filesDir, e.g. through "../" in the name, gives File(""), which never exists.
        return if (AttachmentViewHolder.isInsideDir(itemView.context.filesDir, file)) file else File("")
    }
}
