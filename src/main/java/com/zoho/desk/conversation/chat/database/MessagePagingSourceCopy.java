/*
 * Maps a page of message rows from a Room LIMIT/OFFSET query to Message objects. Each Message
 * holds a Chat taken from the row, chat-layout and layout lists, and an Actor. convertRows scans
 * the cursor twice. The first scan collects message ids and actor ids into three maps, which then
 * go with relations to ChatDaoImpl's static load methods. The second scan builds each Message from
 * the row and the map entries for its ids. The query, database and table names are handed
 * unchanged to LimitOffsetPagingSource.
 */
package com.zoho.desk.conversation.chat.database;

import android.database.Cursor;

import androidx.collection.ArrayMap;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.paging.LimitOffsetPagingSource;
import androidx.room.util.CursorUtil;

import com.zoho.desk.conversation.pojo.Actor;
import com.zoho.desk.conversation.pojo.Chat;
import com.zoho.desk.conversation.pojo.Message;

import java.util.ArrayList;
import java.util.List;

public final class MessagePagingSourceCopy extends LimitOffsetPagingSource<Message> {
    /**
     * Given to each ChatDaoImpl load call together with the map that call works on.
     */
    public final ChatDaoImpl relations;

    public MessagePagingSourceCopy(ChatDaoImpl dao, RoomSQLiteQuery query, RoomDatabase database, String... tables) {
        super(query, database, tables);
        this.relations = dao;
    }

    @Override
    public final List<Message> convertRows(Cursor cursor) {
        // Any of these thirteen columns missing from the result makes getColumnIndexOrThrow throw.
        int indexColumn = CursorUtil.getColumnIndexOrThrow(cursor, "index");
        int sessionIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "sessionId");
        int localIndexColumn = CursorUtil.getColumnIndexOrThrow(cursor, "localIndex");
        int messageIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "messageId");
        int createdTimeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "createdTime");
        int messageColumn = CursorUtil.getColumnIndexOrThrow(cursor, "message");
        int typeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "type");
        int directionColumn = CursorUtil.getColumnIndexOrThrow(cursor, "direction");
        int statusColumn = CursorUtil.getColumnIndexOrThrow(cursor, "status");
        int typeObjectColumn = CursorUtil.getColumnIndexOrThrow(cursor, "typeObject");
        int actorIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "actorId");
        int appIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "appId");
        int metaColumn = CursorUtil.getColumnIndexOrThrow(cursor, "meta");
        // messageId to list. Rows sharing a messageId all end up with the same list object.
        ArrayMap chatLayoutsByMessageId = new ArrayMap();
        ArrayMap layoutsByMessageId = new ArrayMap();
        // actorId to Actor, with every key first put with a null value. An id that still maps to
        // null gives the Message a null actor.
        ArrayMap actorsById = new ArrayMap();
        // First pass: collect the keys of the related rows to load
        while (cursor.moveToNext()) {
            String messageId = cursor.getString(messageIdColumn);
            // Only the first row with a given messageId creates the list. For ids m1, m1, m2 the
            // map ends with two keys.
            if ((ArrayList) chatLayoutsByMessageId.get(messageId) == null) {
                chatLayoutsByMessageId.put(messageId, new ArrayList());
            }
            String layoutMessageId = cursor.getString(messageIdColumn);
            if ((ArrayList) layoutsByMessageId.get(layoutMessageId) == null) {
                layoutsByMessageId.put(layoutMessageId, new ArrayList());
            }
            // A repeated actorId just overwrites null with null, leaving one key per id.
            actorsById.put(cursor.getString(actorIdColumn), null);
        }
        // Moves back before row 0 so the second loop sees every row again. Skipping it would leave
        // the second loop with nothing to read.
        cursor.moveToPosition(-1);
        // The loads need the full set of keys for the page, so they follow the first scan.
        ChatDaoImpl.loadActors(this.relations, actorsById);
        ChatDaoImpl.loadChatLayouts(this.relations, chatLayoutsByMessageId);
        ChatDaoImpl.loadLayouts(this.relations, layoutsByMessageId);
        ArrayList<Message> messages = new ArrayList<>(cursor.getCount());
        while (cursor.moveToNext()) {
            // Only a row whose thirteen columns are all NULL gives a null Chat. Any non-null
            // column creates one.
            Chat chat = cursor.isNull(indexColumn) && cursor.isNull(sessionIdColumn) && cursor.isNull(localIndexColumn) && cursor.isNull(messageIdColumn) && cursor.isNull(createdTimeColumn) && cursor.isNull(messageColumn) && cursor.isNull(typeColumn) && cursor.isNull(directionColumn) && cursor.isNull(statusColumn) && cursor.isNull(typeObjectColumn) && cursor.isNull(actorIdColumn) && cursor.isNull(appIdColumn) && cursor.isNull(metaColumn) ? null : new Chat();
            if (chat != null) {
                if (cursor.isNull(indexColumn)) {
                    chat.setIndex(null);
                }
                else {
                    // A NULL index stays null instead of becoming 0L.
                    chat.setIndex(cursor.getLong(indexColumn));
                }
                chat.setSessionId((cursor.isNull(sessionIdColumn) ? null : cursor.getString(sessionIdColumn)));
                chat.setLocalIndex((cursor.isNull(localIndexColumn) ? null : cursor.getString(localIndexColumn)));
                chat.setMessageId((cursor.isNull(messageIdColumn) ? null : cursor.getString(messageIdColumn)));
                chat.setCreatedTime((cursor.isNull(createdTimeColumn) ? null : cursor.getString(createdTimeColumn)));
                chat.setMessage((cursor.isNull(messageColumn) ? null : cursor.getString(messageColumn)));
                chat.setType((cursor.isNull(typeColumn) ? null : cursor.getString(typeColumn)));
                chat.setDirection((cursor.isNull(directionColumn) ? null : cursor.getString(directionColumn)));
                chat.setStatus((cursor.isNull(statusColumn) ? null : cursor.getString(statusColumn)));
                chat.setTypeObject((cursor.isNull(typeObjectColumn) ? null : cursor.getString(typeObjectColumn)));
                chat.setActorId((cursor.isNull(actorIdColumn) ? null : cursor.getString(actorIdColumn)));
                chat.setAppId((cursor.isNull(appIdColumn) ? null : cursor.getString(appIdColumn)));
                chat.setMeta((cursor.isNull(metaColumn) ? null : cursor.getString(metaColumn)));
            }
            // Falls back to a new empty list when the messageId has no entry, so the Message never
            // holds a null list.
            ArrayList chatLayouts = (ArrayList) chatLayoutsByMessageId.get(cursor.getString(messageIdColumn));
            if (chatLayouts == null) {
                chatLayouts = new ArrayList();
            }
            ArrayList layouts = (ArrayList) layoutsByMessageId.get(cursor.getString(messageIdColumn));
            if (layouts == null) {
                layouts = new ArrayList();
            }
            // Null when actorsById has no Actor under this id.
            Actor actor = (Actor) actorsById.get(cursor.getString(actorIdColumn));
            Message message = new Message();
            message.setChat(chat);
            message.setChatLayouts(chatLayouts);
            message.setLayouts(layouts);
            message.setActor(actor);
            messages.add(message);
        }
        return messages;
    }
}
