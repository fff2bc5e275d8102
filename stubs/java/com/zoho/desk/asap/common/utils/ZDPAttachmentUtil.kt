package com.zoho.desk.asap.common.utils

import android.content.Context

/* Stand-in for the help-desk portal SDK (not the real SDK): the files of attachments to be zipped
   (ZipAttachmentsTask) and the context they are written with. */
class ZDPAttachmentUtil(val deskFileHandler: DeskFileHandler, val filesArray: List<String>) {
    class DeskFileHandler(val context: Context)
}
