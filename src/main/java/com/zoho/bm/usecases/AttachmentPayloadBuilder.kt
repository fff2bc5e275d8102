/*
 * Builds a locally shaped message map for an attachment the end user is sending. The fixed fields
 * mark it as an inbound SUBMITTED ATTACHMENT from an END_USER actor on IM_TALK, with empty name,
 * id and photo. The attachment field is parsed from the caller's JSON, and the id comes from the
 * current epoch milliseconds.
 */
package com.zoho.bm.usecases

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.zoho.im.chat.util.DateUtils2
import java.io.StringReader
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Hashtable
import java.util.TimeZone

object AttachmentPayloadBuilder {
    fun buildAttachmentPayload(typedObject : String) : Hashtable<String, Any?>{
        val gson = Gson()
        val responseObject = Hashtable<String, Any?>()
        responseObject["status"] = "SUBMITTED"
        responseObject["displayMessage"] = ""
        responseObject["type"] = "ATTACHMENT"
        val actor = HashMap<String, Any?>()
        actor["photoUrl"] = ""
        actor["service"] = "IM_TALK"
        actor["name"] = ""
        actor["id"] = ""
        actor["type"] = "END_USER"

        responseObject["actor"] = actor

        // Both timestamps are formatted in UTC with a literal Z, and createdTime is whichever
        // value DateUtils2 returns for them.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        val calendar: Calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        val defaultTime = sdf.format(calendar.time)
        val currentTime = sdf.format(Calendar.getInstance(TimeZone.getTimeZone("UTC")).time)
        val laterTimestamp = DateUtils2.getLaterTimestamp(defaultTime, currentTime)
        responseObject["createdTime"] = laterTimestamp

        val jsonReader = JsonReader(StringReader(typedObject))
        // Lenient reading accepts input that strict Gson parsing would reject, such as unquoted
        // names.
        jsonReader.isLenient = true

        responseObject["attachment"] = gson.fromJson<Map<String, Any>>(
            jsonReader,
            MutableMap::class.java
        )
        responseObject["direction"] = "in"
        // Two payloads built in the same millisecond get the same id.
        responseObject["id"] = Date().time.toString()
        return responseObject
    }
}
