/*
 * Room row for the sessions table, keyed by sessionId, with fields also mapped for Gson by name.
 * Its columns match the ones the 2→3 migration creates.
 */
package com.zoho.im.chat.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

@Entity(tableName = "sessions")
class ZDGCSessionEntity {

    @PrimaryKey
    @SerializedName("sessionId")
    var sessionId: String = ""

    @SerializedName("isInitiated")
    var isInitiated: Boolean = false

    @SerializedName("scopeId")
    var scopeId: String = ""

    @SerializedName("appId")
    var appId: String = ""

    @SerializedName("wmsId")
    var wmsId: String = ""

    @SerializedName("type")
    var type: String = ""

    /**
     * Rows carried over from zd_gc_sessions start with an empty status through the column default.
     */
    @SerializedName("status")
    var status: String = ""

}
