/*
 * Gson model of a single name-value pair, both stored as strings.
 */
package com.zoho.im.chat.pojo

import com.google.gson.annotations.SerializedName

class ZDGCMeta {
    @SerializedName("name")
    var name: String = ""
    @SerializedName("value")
    var value: String = ""
}
