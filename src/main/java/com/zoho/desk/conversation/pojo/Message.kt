/*
 * Message groups one Room-embedded Chat row with the rows related to it: the ChatLayout rows
 * sharing its messageId, the Layout rows reached through ChatLayout as a junction table, and the
 * Actor whose id matches actorId. It also travels between Android components as a Parcelable. The
 * parcel constructor reads fields in the same order writeToParcel writes them (chat, chatLayouts,
 * layouts, actor), so both must change together.
 */
package com.zoho.desk.conversation.pojo

import android.os.Parcel
import android.os.Parcelable

class Message() : Parcelable, Cloneable {

    @androidx.room.Embedded
    var chat: Chat = Chat()

    @androidx.room.Relation(parentColumn = "messageId", entityColumn = "messageId")
    var chatLayouts = listOf<ChatLayout>()

    @androidx.room.Relation(parentColumn = "messageId", entityColumn = "id",
        associateBy = androidx.room.Junction(ChatLayout::class, parentColumn = "messageId", entityColumn = "id"))
    var layouts = listOf<Layout>()

    @androidx.room.Relation(parentColumn = "actorId", entityColumn = "id")
    var actor: Actor? = Actor()

    override fun toString(): String {
        return "Message{" +
                "chat=" + chat +
                ", chatLayouts=" + chatLayouts +
                ", layouts=" + layouts +
                ", actor=" + actor +
                '}'.toString()
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Message {
        // Object.clone gives a shallow copy, so the clone shares chat, both lists and actor with
        // the original.
        return super.clone() as Message
    }

    /**
     * Pairs each Layout with the ChatLayout at the same index; zip stops at the shorter list, so 3
     * layouts and 2 chatLayouts yield only 2 pairs.
     */
    fun combineLayout() = layouts.zip(chatLayouts)

    constructor(parcel: Parcel) : this() {
        // The !! means a parcel without a chat or list throws instead of leaving the defaults.
        chat = parcel.readParcelable(Chat::class.java.classLoader)!!
        chatLayouts = parcel.createTypedArrayList(ChatLayout.CREATOR)!!
        layouts = parcel.createTypedArrayList(Layout.CREATOR)!!
        // Unlike the other fields, actor may come back null, matching its nullable type.
        actor = parcel.readParcelable(Actor::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(chat, flags)
        parcel.writeTypedList(chatLayouts)
        parcel.writeTypedList(layouts)
        parcel.writeParcelable(actor, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Message> {
        override fun createFromParcel(parcel: Parcel): Message {
            return Message(parcel)
        }

        override fun newArray(size: Int): Array<Message?> {
            return arrayOfNulls(size)
        }
    }
}
