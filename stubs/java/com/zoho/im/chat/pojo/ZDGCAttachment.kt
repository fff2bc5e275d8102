package com.zoho.im.chat.pojo

import com.google.gson.annotations.SerializedName

/** Stand-in: an uploaded chat attachment as the server answers it. */
class ZDGCAttachment {
    @SerializedName("id")
    var id: String = ""

    @SerializedName("name")
    var name: String = ""

    @SerializedName("url")
    var url: String = ""

    @SerializedName("type")
    var type: String = ""

    @SerializedName("size")
    var size: String = ""
}
