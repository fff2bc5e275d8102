/*
 * Room row for the KeyValue table, holding one string value per appId and key pair, with fields
 * also mapped for Gson by name.
 */
package com.zoho.im.chat.database

import androidx.room.Entity
import com.google.gson.annotations.SerializedName

@Entity(tableName = "KeyValue", primaryKeys = ["appId", "key"])
class GCKeyValueEntity {
    @SerializedName("appId")
    var appId: String = ""

    @SerializedName("key")
    var key: String = ""

    @SerializedName("value")
    var value: String = ""
}
