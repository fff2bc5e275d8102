/*
 * Describes a record in Room's actor table that Gson maps from JSON and that can be passed between
 * Android components as a Parcelable. The Parcel constructor and writeToParcel handle the same six
 * strings in the same order. The companion CREATOR rebuilds instances from that parcel layout.
 */
package com.zoho.desk.conversation.pojo

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * The key spans id, name and appId together, so two actors with the same id but a different appId
 * are stored as separate rows.
 */
@androidx.room.Entity(tableName = "actor", primaryKeys = ["id", "name", "appId"])
class Actor(
) : Parcelable, Cloneable {

    @SerializedName("name")
    var name: String = ""

    @SerializedName("id")
    var id: String = ""

    @SerializedName("type")
    var type: String = ""

    @SerializedName("service")
    var service: String = ""

    @SerializedName("photoUrl")
    var photoUrl: String = ""

    @SerializedName("appId")
    var appId: String = ""


    /**
     * The fields are read in exactly the order writeToParcel writes them. A null string read back
     * becomes empty, so the non-null properties always hold a value.
     */
    constructor(parcel: Parcel) : this() {
        name = parcel.readString() ?: ""
        id = parcel.readString() ?: ""
        type = parcel.readString() ?: ""
        service = parcel.readString() ?: ""
        photoUrl = parcel.readString() ?: ""
        appId = parcel.readString() ?: ""
    }

    override fun toString(): String {
        return "Actor{" +
                "name='" + name + '\'' +
                ", id='" + id + '\'' +
                ", type='" + type + '\'' +
                ", service='" + service + '\'' +
                ", photoUrl='" + photoUrl + '\'' +
                ", appId='" + appId + '\'' +
                '}'
    }

    /**
     * Shallow copy through Object.clone; every field is an immutable String, so changing the copy
     * does not affect the original.
     */
    public override fun clone(): Actor {
        return super.clone() as Actor
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * This order must match the Parcel constructor; reordering either side would put values into
     * the wrong fields on read.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(id)
        parcel.writeString(type)
        parcel.writeString(service)
        parcel.writeString(photoUrl)
        parcel.writeString(appId)
    }

    companion object CREATOR : Parcelable.Creator<Actor> {
        override fun createFromParcel(parcel: Parcel): Actor {
            return Actor(parcel)
        }

        override fun newArray(size: Int): Array<Actor?> {
            return arrayOfNulls(size)
        }
    }


}
