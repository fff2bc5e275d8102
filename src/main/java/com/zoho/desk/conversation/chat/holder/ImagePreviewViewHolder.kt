/*
 * Shows an image attachment as a rounded thumbnail loaded from its cached file, and opens the file
 * in a detail view when tapped.
 */
package com.zoho.desk.conversation.chat.holder

import android.view.View
import android.widget.ImageView
import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.desk.conversation.chat.util.RoundedImageLoader
import com.zoho.desk.conversation.chat.util.ZDAttachmentUtil
import com.zoho.desk.conversation.util.ZDUtil

internal class ImagePreviewViewHolder(view: View, actionListener: ZDChatActionsInterface) : AttachmentViewHolder2(view, actionListener) {
    val preview: ImageView = itemView.findViewById(R.id.preview)

    fun onPreviewClick(it: View) {
        val file = getCachedFile()
        if (file.exists()) {
            val attachment = ZDAttachmentUtil.getAttachment(messageModel.message)
            ZDUtil.openDetailView(itemView.context, file, attachment)
        }
    }
    override fun bindContent() {
        // Cleared before super.bindContent, whose refreshPreview loads the new image, so a reused
        // view does not keep showing the previous message's picture.
        preview.setImageDrawable(null)
        preview.setOnClickListener { view -> onPreviewClick(view) }
        super.bindContent()
    }

    override fun refreshPreview() {
        val file = getCachedFile()
        // When the file is not cached yet, nothing is loaded; a later updateLayouts call tries
        // again.
        if(file.exists()){
            preview.visibility = View.VISIBLE
            RoundedImageLoader.loadRoundedImage(preview, file.absolutePath)
        }
    }
}
