/*
 * Gson model pairing a type and app id with an untyped key-value message body.
 */
package com.zoho.im.chat.pojo

import com.google.gson.annotations.SerializedName
import java.util.Hashtable

class ZDGCMessage {
    @SerializedName("type")
    var type: String = ""
    @SerializedName("message")
    var message: Hashtable<String,Any> = Hashtable()
    @SerializedName("appId")
    var appId: String = ""
}
