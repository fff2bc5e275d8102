package com.zoho.desk.conversation.pojo.resources

import com.google.gson.annotations.SerializedName

/** Stand-in: the chat's resources the server answers: its labels. */
class ZDGCBOT {
    @SerializedName("labels")
    var labels: HashMap<String, String> = HashMap()
}
