/*
 * Stores chat messages across the newchats, newlayout, chatLayout and actor tables and reads them
 * back as Message objects, each holding a chat row with its layouts, chat layouts and actor.
 * Writes go through insertMessage, insertMessages and updateMessage, which split each Message into
 * per-table inserts inside one transaction. Reads return paging sources, flows or plain lists,
 * filtered by session and app id. updateMessage rewrites rows stored under an old message id and
 * falls back to inserts when nothing matched. deleteApp clears one app's chats, layouts and actors
 * together.
 */
package com.zoho.desk.conversation.chat.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

import com.zoho.desk.conversation.pojo.Actor
import com.zoho.desk.conversation.pojo.Chat
import com.zoho.desk.conversation.pojo.ChatLayout
import com.zoho.desk.conversation.pojo.Layout
import com.zoho.desk.conversation.pojo.Message

import kotlinx.coroutines.flow.Flow

@Dao
abstract class NewChatDao {

    /**
     * The message row and the rows gathered with it are read in one transaction. createdTime is
     * TEXT, so oldest first holds only if timestamps sort as strings.
     */
    @Transaction
    @Query("SELECT * FROM newchats WHERE sessionId = :sessionId AND appId = :botId ORDER BY createdTime")
    abstract fun getMessages(sessionId: String, botId: String): androidx.paging.PagingSource<Int, Message>

    /**
     * Returns at most the five newest rows, newest first, as a list read once; getLastMessage
     * returns the same rows as an observed flow.
     */
    @Query("SELECT * FROM newchats WHERE sessionId = :sessionId AND appId = :botId ORDER BY createdTime DESC LIMIT 5")
    abstract fun fetchLastMessage(sessionId: String, botId: String): List<Message>

    /**
     * Covers every session of the listed apps, oldest first; an empty list matches no rows.
     */
    @Query("SELECT * FROM newchats WHERE appId IN (:botId) ORDER BY createdTime")
    abstract fun getMessagesForApps(botId: List<String>): androidx.paging.PagingSource<Int, Message>

    /**
     * messageId is the primary key of newchats, so each emitted list holds at most one message.
     */
    @Transaction
    @Query("SELECT * FROM newchats WHERE messageId = :messageId")
    abstract fun getMessage(messageId: String): Flow<List<Message>>

    /**
     * No ORDER BY, so the row order is not fixed.
     */
    @Transaction
    @Query("SELECT * FROM newchats WHERE sessionId = :sessionId AND appId = :botId")
    abstract fun getMessageList(sessionId: String, botId: String): List<Message>

    @Transaction
    @Query("SELECT * FROM newchats WHERE sessionId = :sessionId AND appId = :botId ORDER BY createdTime DESC LIMIT 5")
    abstract fun getLastMessage(sessionId: String, botId: String): Flow<List<Message>>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM newchats WHERE messageId = :messageId LIMIT 1")
    abstract fun findMessage(messageId: String) : Message?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertChat(chat: Chat)

    /**
     * With REPLACE, a chat whose messageId is already stored takes the place of the old row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertChats(chats: List<Chat>)

    /**
     * With IGNORE, a layout whose id is already stored keeps its stored values.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insertLayouts(layouts: List<Layout>)

    /**
     * With IGNORE, an existing (messageId, id) pair keeps its value and selection;
     * updateChatLayout overwrites them instead.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insertChatLayouts(chatLayouts: List<ChatLayout>)

    /**
     * An insert with REPLACE, so a row already present takes the new value and selection (its
     * callers store typed input, selections and upload progress through it).
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun updateChatLayout(chatLayouts: List<ChatLayout>)

    /**
     * With IGNORE, an actor that is already stored is left as it is.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insertActor(actor: Actor)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insertActors(actors: ArrayList<Actor>)

    /**
     * Rewrites every column of the row found by oldMessageId, including messageId itself, and
     * returns the number of rows changed; 0 means nothing was stored under the old id.
     */
    @Query("UPDATE newchats SET `index` = :index, sessionId = :sessionId, messageId = :messageId, createdTime = :createdTime, message = :message, type = :type, direction = :direction, status = :status, typeObject = :typeObject, actorId = :actorId, appId = :appId, meta = :meta WHERE messageId = :oldMessageId")
    abstract fun updateChatFields(
        index: Long?, sessionId: String, messageId: String,
        oldMessageId: String, createdTime: String, message: String,
        type: String, direction: String, status: String,
        typeObject: String, actorId: String, appId: String,
        meta: String
    ): Int

    /**
     * Matches by primary key, so a chat that is not stored is not inserted.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    abstract fun updateChat(chat: Chat)

    /**
     * Runs an UPDATE, not an insert; returns 0 when no row has both this id and chatMessageId.
     */
    @Query("UPDATE chatLayout SET messageId = :messageId, value = :value, isSelected = :isSelected WHERE id = :id AND messageId = :chatMessageId")
    abstract fun insertChatLayout(
        id: String,
        messageId: String,
        value: String,
        isSelected: Boolean,
        chatMessageId: String
    ) : Int

    /**
     * Runs an UPDATE that can rename the layout id; returns 0 when no layout has oldLayoutId.
     */
    @Query("UPDATE newlayout SET id = :id, type = :type, rowIndex = :rowIndex, arrangement = :arrangement, content = :content, appId = :appId WHERE id = :oldLayoutId")
    abstract fun insertLayout(
        id: String,
        type: String?,
        rowIndex: Int,
        arrangement: String?,
        content: String?,
        appId: String,
        oldLayoutId: String
    ) : Int

    /**
     * The chat row is inserted before its chat layouts, whose messageId refers to newchats. All
     * four inserts run in one transaction.
     */
    @Transaction
    open fun insertMessage(message: Message) {
        insertChat(message.chat)
        insertLayouts(message.layouts)
        insertChatLayouts(message.chatLayouts)
        message.actor?.let { insertActor(it) }
    }

    @Transaction
    open fun updateMessage(message: Message, oldMessageId: String) {
        if (updateChatFields(message.chat.index, message.chat.sessionId, message.chat.messageId, oldMessageId, message.chat.createdTime, message.chat.message, message.chat.type, message.chat.direction, message.chat.status, message.chat.typeObject, message.chat.actorId, message.chat.appId, message.chat.meta) == 0) {
            insertChat(message.chat)
        }
        message.chatLayouts.forEach {
            // The update only matches rows already stored under the new message id. On a miss, the
            // whole list is inserted with IGNORE, so only absent rows are added. With three
            // layouts and two misses, the insert runs twice and the second run adds nothing.
            if (insertChatLayout(it.id, message.chat.messageId, it.value, it.isSelected, message.chat.messageId) == 0) {
                insertChatLayouts(message.chatLayouts)
            }
        }
        // Example: a layout id "card_m2" with oldMessageId "m1" is looked up as "card_m1". On a
        // miss, the whole list goes through insertLayouts, whose IGNORE keeps rows already
        // present.
        message.layouts.forEach {
            // Layout ids carry their message id after the first "_"
            val oldLayoutId = it.id.split("_").first() + "_" + oldMessageId
            if (insertLayout(it.id, it.type, it.rowIndex, it.arrangement.toString(), it.content, it.appId, oldLayoutId) == 0) {
                insertLayouts(message.layouts)
            }
        }
        message.actor?.let { insertActor(it) }
    }

    @Transaction
    open fun insertMessages(messages: List<Message>) {
        // Collects the rows of all messages so that each table gets one batched insert.
        val chatLayouts = ArrayList<Layout>()
        val chatLayoutsIds = ArrayList<ChatLayout>()
        val actors = ArrayList<Actor>()
        val chats = ArrayList<Chat>(messages.size)
        messages.forEach {
            chatLayouts.addAll(it.layouts)
            chatLayoutsIds.addAll(it.chatLayouts)
            it.actor?.let { actor -> actors.add(actor) }
            chats.add(it.chat)
        }
        // Chats go in first, ahead of the chat layouts that refer to them.
        insertChats(chats)
        insertLayouts(chatLayouts)
        insertChatLayouts(chatLayoutsIds)
        insertActors(actors)
    }

    @Transaction
    open fun deleteApp(botId: String) {
        deleteChatsByApp(botId)
        deleteLayoutsByApp(botId)
        deleteActorsByApp(botId)
    }

    @Query("DELETE FROM newchats WHERE appId = :botId")
    abstract fun deleteChatsByApp(botId: String)

    @Query("DELETE FROM newlayout WHERE appId = :botId")
    abstract fun deleteLayoutsByApp(botId: String)

    @Query("DELETE FROM actor WHERE appId = :botId")
    abstract fun deleteActorsByApp(botId: String)

    /**
     * Deletes by primary key, so only the chat with this messageId is removed.
     */
    @Delete()
    abstract fun deleteChat(chat: Chat)
}
