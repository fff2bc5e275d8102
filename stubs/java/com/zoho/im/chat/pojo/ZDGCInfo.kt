package com.zoho.im.chat.pojo

import com.google.gson.annotations.SerializedName

/** Stand-in: the bot's or flow's embed info: its name, chat server and end-of-chat actions. */
class ZDGCInfo {
    @SerializedName("name")
    var name: String = ""

    @SerializedName("serverUrl")
    var serverUrl: String = ""

    @SerializedName("properties")
    var properties: Properties = Properties()

    class Properties {
        @SerializedName("actions")
        var actions: List<Action> = emptyList()
    }

    class Action {
        @SerializedName("action")
        var action: String = ""
    }
}
