package com.zoho.desk.platform.proto

import com.google.gson.Gson
import java.io.InputStream
import java.io.InputStreamReader

/**
 * Stand-in reader of the screen definitions: the data provider hands over a JSON document of
 * ZPlatformUIProto.ZPApp (field names as in that class, enum constants by name).
 */
object ZPlatformProtoUtil {

    @JvmStatic
    fun parseProtoBufInputStream(stream: InputStream): ZPlatformUIProto.ZPApp =
        InputStreamReader(stream, Charsets.UTF_8).use {
            Gson().fromJson(it, ZPlatformUIProto.ZPApp::class.java)
        }

    @JvmStatic
    fun parseProtoBufInputStream(bytes: ByteArray): ZPlatformUIProto.ZPApp =
        parseProtoBufInputStream(bytes.inputStream())
}
