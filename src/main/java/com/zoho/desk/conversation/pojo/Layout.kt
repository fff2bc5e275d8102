/*
 * Describes a record in Room's newlayout table, keyed by id alone, that Gson maps from JSON and
 * that can be passed between components as a Parcelable. The parcel layout is two strings, one int
 * and three strings. writeToParcel and the Parcel constructor must stay in that order, and CREATOR
 * rebuilds instances through the constructor.
 */
package com.zoho.desk.conversation.pojo

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

@androidx.room.Entity(tableName = "newlayout", primaryKeys = ["id"])
class Layout(
) : Parcelable, Cloneable {

    @SerializedName("id")
    var id: String = ""

    @SerializedName("type")
    var type: String = ""

    @SerializedName("rowIndex")
    var rowIndex: Int = 0

    /**
     * This is the only nullable string here; it is read back without an empty-string default, so a
     * null arrangement stays null across a parcel round trip.
     */
    @SerializedName("arrangement")
    var arrangement: String? = null

    @SerializedName("content")
    var content: String = ""

    @SerializedName("appId")
    var appId: String = ""

    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        type = parcel.readString() ?: ""
        // rowIndex is the third value written, so this read must stay third, between type and
        // arrangement; a missing value defaults to 0.
        rowIndex = parcel.readInt()
        arrangement = parcel.readString()
        content = parcel.readString() ?: ""
        appId = parcel.readString() ?: ""
    }

    override fun toString(): String {
        return "Layout{" +
                "id='" + id + '\'' +
                ", type='" + type + '\'' +
                ", rowIndex=" + rowIndex +
                ", arrangement='" + arrangement + '\'' +
                ", content='" + content + '\'' +
                ", appId='" + appId + '\'' +
                '}'
    }

    /**
     * Shallow copy through Object.clone; the fields are Strings and an Int, so the copy is
     * independent of the original.
     */
    public override fun clone(): Layout {
        return super.clone() as Layout
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Same order as the Parcel constructor: id, type, rowIndex, arrangement, content, appId.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(type)
        parcel.writeInt(rowIndex)
        parcel.writeString(arrangement)
        parcel.writeString(content)
        parcel.writeString(appId)
    }

    companion object CREATOR : Parcelable.Creator<Layout> {
        override fun createFromParcel(parcel: Parcel): Layout {
            return Layout(parcel)
        }

        override fun newArray(size: Int): Array<Layout?> {
            return arrayOfNulls(size)
        }
    }


}
