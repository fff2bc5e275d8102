/*
 * Gson wrapper that nests one ZDGCAttachment under the "attachment" key.
 */
package com.zoho.im.chat.pojo

import com.google.gson.annotations.SerializedName

class ZDNewGCAttachment {
    @SerializedName("attachment")
    var attachment: ZDGCAttachment = ZDGCAttachment()
}
