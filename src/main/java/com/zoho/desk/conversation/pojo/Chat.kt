/*
 * Describes a record in Room's newchats table that Gson maps from JSON and that can be passed
 * between components as a Parcelable. The parcel layout is one nullable Long followed by twelve
 * strings. writeToParcel and the Parcel constructor must walk that layout in the same order, and
 * CREATOR uses the constructor to rebuild instances.
 */
package com.zoho.desk.conversation.pojo

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Because messageId is the only key, two records that share a messageId refer to the same row,
 * even if their sessionId or appId differ.
 */
@androidx.room.Entity(tableName = "newchats", primaryKeys = ["messageId"])
class Chat(
    ) : Parcelable, Cloneable {

    /**
     * This is the only nullable field; every other field defaults to an empty string.
     */
    @SerializedName("index")
    var index: Long? = null

    @SerializedName("sessionId")
    var sessionId: String = ""

    @SerializedName("localIndex")
    var localIndex: String = ""

    @SerializedName("messageId")
    var messageId: String = ""

    @SerializedName("createdTime")
    var createdTime: String = ""

    @SerializedName("message")
    var message: String = ""

    @SerializedName("type")
    var type: String = ""

    @SerializedName("direction")
    var direction: String = ""

    @SerializedName("status")
    var status: String = ""

    @SerializedName("typeObject")
    var typeObject: String = ""

    @SerializedName("actorId")
    var actorId: String = ""

    @SerializedName("appId")
    var appId: String = ""

    @SerializedName("meta")
    var meta: String = ""

    /**
     * The order matches writeToParcel: index comes first through readValue, then the twelve
     * strings. A null string read back becomes an empty one.
     */
    constructor(parcel: Parcel) : this() {
        // readValue returns a boxed value or null. The safe cast leaves index null when null was
        // written, so "no index" is not turned into 0.
        index = parcel.readValue(Long::class.java.classLoader) as? Long
        sessionId = parcel.readString() ?: ""
        localIndex = parcel.readString() ?: ""
        messageId = parcel.readString() ?: ""
        createdTime = parcel.readString() ?: ""
        message = parcel.readString() ?: ""
        type = parcel.readString() ?: ""
        direction = parcel.readString() ?: ""
        status = parcel.readString() ?: ""
        typeObject = parcel.readString() ?: ""
        actorId = parcel.readString() ?: ""
        appId = parcel.readString() ?: ""
        meta = parcel.readString() ?: ""
    }


    /**
     * Shallow copy through Object.clone; the fields are Strings and a boxed Long, all immutable,
     * so the copy can be changed without touching the original.
     */
    public override fun clone(): Chat {
        return super.clone() as Chat
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return ("Chat{" +
                "index=" + index +
                ", sessionId='" + sessionId + '\'' +
                ", localIndex='" + localIndex + '\'' +
                ", messageId='" + messageId + '\'' +
                ", createdTime='" + createdTime + '\'' +
                ", message='" + message + '\'' +
                ", type='" + type + '\'' +
                ", direction='" + direction + '\'' +
                ", status='" + status + '\'' +
                ", typeObject='" + typeObject + '\'' +
                ", actorId='" + actorId + '\'' +
                ", appId='" + appId + '\'' +
                ", meta='" + meta + '\'' +
                '}')
    }

    /**
     * writeValue tags the value's type, so a null index and an index of 0 stay distinguishable
     * after the round trip; writeLong could not carry null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(index)
        parcel.writeString(sessionId)
        parcel.writeString(localIndex)
        parcel.writeString(messageId)
        parcel.writeString(createdTime)
        parcel.writeString(message)
        parcel.writeString(type)
        parcel.writeString(direction)
        parcel.writeString(status)
        parcel.writeString(typeObject)
        parcel.writeString(actorId)
        parcel.writeString(appId)
        parcel.writeString(meta)
    }

    companion object CREATOR : Parcelable.Creator<Chat> {
        override fun createFromParcel(parcel: Parcel): Chat {
            return Chat(parcel)
        }

        override fun newArray(size: Int): Array<Chat?> {
            return arrayOfNulls(size)
        }
    }

}
