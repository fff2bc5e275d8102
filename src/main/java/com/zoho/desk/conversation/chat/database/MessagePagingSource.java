/*
 * Turns one page of message rows from a Room LIMIT/OFFSET query into Message objects. Each Message
 * bundles a Chat built from the row's columns, lists of chat layouts and layouts, and an Actor.
 * convertRows first scans the page to gather message ids and actor ids into maps, then passes
 * those maps with relations to ChatDaoImpl's static load methods. It then rewinds and scans again,
 * assembling each Message from the row and whatever the maps hold. The query, database and table
 * names go straight to LimitOffsetPagingSource.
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

public final class MessagePagingSource extends LimitOffsetPagingSource<Message> {
    /**
     * Passed as the first argument to the ChatDaoImpl load calls that receive the relation maps.
     */
    public final ChatDaoImpl relations;

    public MessagePagingSource(ChatDaoImpl dao, RoomSQLiteQuery query, RoomDatabase database, String... tables) {
        super(query, database, tables);
        this.relations = dao;
    }

    @Override
    public final List<Message> convertRows(Cursor cursor) {
        // getColumnIndexOrThrow throws if the result lacks any of these thirteen columns.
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
        // Keyed by messageId. The list stored for an id is the one that every row with that id
        // receives.
        ArrayMap chatLayoutsByMessageId = new ArrayMap();
        ArrayMap layoutsByMessageId = new ArrayMap();
        // Keyed by actorId and seeded with null values. The second pass reads whatever Actor sits
        // under a row's actorId, or null.
        ArrayMap actorsById = new ArrayMap();
        // First pass: collect the keys of the related rows to load
        while (cursor.moveToNext()) {
            String messageId = cursor.getString(messageIdColumn);
            // An existing list is kept, so two rows with messageId m1 share one list instead of
            // the second replacing the first.
            if ((ArrayList) chatLayoutsByMessageId.get(messageId) == null) {
                chatLayoutsByMessageId.put(messageId, new ArrayList());
            }
            String layoutMessageId = cursor.getString(messageIdColumn);
            if ((ArrayList) layoutsByMessageId.get(layoutMessageId) == null) {
                layoutsByMessageId.put(layoutMessageId, new ArrayList());
            }
            // Putting a repeated actorId overwrites null with null, so each actor id is a key
            // once.
            actorsById.put(cursor.getString(actorIdColumn), null);
        }
        // Rewinds to before the first row. Without this, the second loop's moveToNext would start
        // past the end and produce an empty page.
        cursor.moveToPosition(-1);
        // These calls come after the first pass so that they receive the complete key sets for the
        // page.
        ChatDaoImpl.loadActors(this.relations, actorsById);
        ChatDaoImpl.loadChatLayouts(this.relations, chatLayoutsByMessageId);
        ChatDaoImpl.loadLayouts(this.relations, layoutsByMessageId);
        ArrayList<Message> messages = new ArrayList<>(cursor.getCount());
        while (cursor.moveToNext()) {
            // A Chat is built unless all thirteen columns are NULL, in which case the Message
            // carries a null chat.
            Chat chat = cursor.isNull(indexColumn) && cursor.isNull(sessionIdColumn) && cursor.isNull(localIndexColumn) && cursor.isNull(messageIdColumn) && cursor.isNull(createdTimeColumn) && cursor.isNull(messageColumn) && cursor.isNull(typeColumn) && cursor.isNull(directionColumn) && cursor.isNull(statusColumn) && cursor.isNull(typeObjectColumn) && cursor.isNull(actorIdColumn) && cursor.isNull(appIdColumn) && cursor.isNull(metaColumn) ? null : new Chat();
            if (chat != null) {
                if (cursor.isNull(indexColumn)) {
                    chat.setIndex(null);
                }
                else {
                    // index is read as a long. A NULL cell leaves it null rather than 0.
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
            // The empty-list fallback covers a messageId missing from the map, so setChatLayouts
            // never gets null.
            ArrayList chatLayouts = (ArrayList) chatLayoutsByMessageId.get(cursor.getString(messageIdColumn));
            if (chatLayouts == null) {
                chatLayouts = new ArrayList();
            }
            ArrayList layouts = (ArrayList) layoutsByMessageId.get(cursor.getString(messageIdColumn));
            if (layouts == null) {
                layouts = new ArrayList();
            }
            // Null when actorsById holds no Actor for this id.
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
