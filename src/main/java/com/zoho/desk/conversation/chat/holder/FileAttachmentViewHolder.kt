/*
 * Binds a generic file attachment: file name, formatted size, a download icon and a preview label,
 * with the whole card and the label opening the cached file. refreshPreview runs from the base
 * bindContent and from updateLayouts. It switches between a loading spinner while the file is not
 * in local storage and the download icon plus preview label once it is.
 */
package com.zoho.desk.conversation.chat.holder

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.desk.conversation.chat.util.ZDAttachmentUtil
import com.zoho.desk.conversation.chat.util.ZDUtil
import com.zoho.desk.conversation.util.ZDResourceUtil
import com.zoho.desk.conversation.util.ZDUIUtil
import com.zoho.gc.gc_base.ZDThemeUtil

internal class FileAttachmentViewHolder(view: View, actionListener: ZDChatActionsInterface) :
    AttachmentViewHolder2(view, actionListener) {
    val preview: TextView = itemView.findViewById(R.id.preview)
    val download = itemView.findViewById<ImageView>(R.id.download)
    val fileSize = itemView.findViewById<TextView>(R.id.file_size)
    val fileName = itemView.findViewById<TextView>(R.id.file_name)
    val holder = itemView.findViewById<ConstraintLayout>(R.id.holder)
    val loader = itemView.findViewById<ProgressBar>(R.id.file_download_loader)

    /**
     * Does nothing until the file exists in the cache. The fully qualified ZDUtil here is the
     * conversation.util one, not the imported chat.util ZDUtil.
     */
    fun onDownloadClick(it: View) {
        val file = getCachedFile()
        if (file.exists()) {
            val attachment = ZDAttachmentUtil.getAttachment(messageModel.message)
            com.zoho.desk.conversation.util.ZDUtil.openDetailView(itemView.context, file, attachment)
        }
    }

    override fun bindContent() {
        // Runs first so the base sets the icon and caption and calls refreshPreview before the
        // listeners and labels below are applied.
        super.bindContent()
        val listener = View.OnClickListener { view -> onDownloadClick(view) }
        preview.setOnClickListener(listener)
        holder.setOnClickListener(listener)
        val attachment = ZDAttachmentUtil.getAttachment(messageModel.message)
        download.imageTintList =
            ZDUIUtil.getTintColorList(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT))
        fileName.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY))
        preview.text =
            ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.PREVIEW)
        preview.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT))
        fileSize.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.HINT))
        fileName.text = attachment.name
        var size = attachment.size
        // size is a string. Empty clears the text. A value like "1536.0" becomes
        // 1536 bytes. A non-numeric value throws NumberFormatException.
        if (size.isNotEmpty()) {
            fileSize.text =
                ZDUtil.bytesToMb(attachment.size.toDouble().toLong()) + " . "
        } else {
            fileSize.text = ""
        }
    }

    /**
     * While loading, download is INVISIBLE rather than GONE, so it keeps its space in the layout
     * and the card does not shift when the file arrives.
     */
    override fun refreshPreview() {
        if (getCachedFile().exists()) {
            loader.visibility = View.GONE
            download.visibility = View.VISIBLE
            preview.visibility = View.VISIBLE
        } else {
            loader.visibility = View.VISIBLE
            download.visibility = View.INVISIBLE
            preview.visibility = View.GONE
        }
    }
}
