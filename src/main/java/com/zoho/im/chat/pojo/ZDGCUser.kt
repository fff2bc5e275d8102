/*
 * Gson model of a user, identified by id, wmsId and a type string.
 */
package com.zoho.im.chat.pojo

import com.google.gson.annotations.SerializedName

class ZDGCUser {
    @SerializedName("wmsId")
    var wmsId: String = ""
    @SerializedName("id")
    var id: String = ""
    @SerializedName("type")
    var type: String = ""
}
