/*
 * Gson model of a session: string identifiers defaulting to empty, the user left as a raw
 * JsonObject, and data as a nullable list of untyped maps.
 */
package com.zoho.im.chat.pojo

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import java.util.Hashtable

class ZDGCSession {
    @SerializedName("data")
    var data: ArrayList<Hashtable<String,Any>>? = null
    @SerializedName("user")
    var user: JsonObject? = null
    @SerializedName("id")
    var id: String = ""
    @SerializedName("sessionId")
    var sessionId: String = ""
    @SerializedName("scopeId")
    var scopeId: String = ""
    @SerializedName("appId")
    var appId: String = ""
}
