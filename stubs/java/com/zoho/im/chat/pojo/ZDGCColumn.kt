package com.zoho.im.chat.pojo

import com.google.gson.annotations.SerializedName

/** Stand-in: one column of a layout row of a chat message. */
class ZDGCColumn {
    @SerializedName("id")
    var id: String = ""

    @SerializedName("type")
    var type: String = ""

    @SerializedName("content")
    var content: Any? = null
}
