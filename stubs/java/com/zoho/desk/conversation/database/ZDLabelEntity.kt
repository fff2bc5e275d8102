package com.zoho.desk.conversation.database

import androidx.room.Entity

/** Stand-in: a localised label of the chat, keyed by app and locale (table "label"). */
@Entity(tableName = "label", primaryKeys = ["key", "appId", "locale"])
class ZDLabelEntity {
    var key: String = ""
    var value: String? = null
    var appId: String = ""
    var locale: String = ""
}
