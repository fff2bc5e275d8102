package com.zoho.im.chat.pojo

import com.google.gson.annotations.SerializedName

/** Stand-in: the answer to an upload: the attachments the server stored. */
class ZDGCFile {
    @SerializedName("attachments")
    var attachmentList: ArrayList<ZDGCAttachment> = ArrayList()
}
