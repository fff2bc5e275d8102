/*
 * Reads and writes the SQLite label table through Room, mapping each row to a ZDLabelEntity with
 * key, value, appId and locale. The constructor builds two write helpers that last as long as the
 * object: an insert-or-replace adapter for bulk writes and a shared delete statement keyed by
 * appId. Both write methods block and run inside their own transaction. getResources returns a
 * Flow that re-runs its SELECT whenever Room reports that the label table changed.
 */
package com.zoho.desk.conversation.chat.database;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.zoho.desk.conversation.database.ZDLabelEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlinx.coroutines.flow.Flow;

public final class ChatDaoImpl2 extends ZDChatDao {
    public final RoomDatabase __db;
    public final LabelInsertionAdapter __insertionAdapterOfZDLabelEntity;
    /**
     * Shared compiled statement. Each use must pair acquire with release so that later delete
     * calls can reuse it.
     */
    public final LabelDeleteStatement __preparedStmtOfDelete;

    public ChatDaoImpl2(RoomDatabase roomDatabase) {
        this.__db = roomDatabase;
        this.__insertionAdapterOfZDLabelEntity = new LabelInsertionAdapter( roomDatabase);
        this.__preparedStmtOfDelete = new LabelDeleteStatement( roomDatabase);
    }

    /**
     * Static accessor that lets the anonymous Callable in getResources reach __db.
     */
    public static RoomDatabase getDatabase(ChatDaoImpl2 dao) {
        return dao.__db;
    }

    @Override
    public final void delete(String appId) {
        this.__db.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = this.__preparedStmtOfDelete.acquire();
        // SQL NULL equals nothing, so delete(null) binds NULL and removes no rows.
        if(appId == null) {
            statement.bindNull(1);
        }
        else {
            statement.bindString(1, appId);
        }
        // If executeUpdateDelete throws, setTransactionSuccessful is skipped and endTransaction
        // rolls the delete back. The statement is still released in finally.
        this.__db.beginTransaction();
        try {
            statement.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        }
        finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDelete.release(statement);
        }
    }

    @Override
    public final Flow<List<ZDLabelEntity>> getResources() {
        RoomSQLiteQuery sqLiteQuery = RoomSQLiteQuery.acquire("SELECT * FROM label", 0);
        // The false flag runs the query outside a transaction. The table list makes the flow emit
        // a fresh list each time label is invalidated.
        return CoroutinesRoom.createFlow(this.__db, false, new String[]{"label"}, new Callable() {
            @Override
            public final Object call() throws Exception {
                Cursor cursor = DBUtil.query(ChatDaoImpl2.getDatabase(ChatDaoImpl2.this), sqLiteQuery, false, null);
                try {
                    int keyColumn = CursorUtil.getColumnIndexOrThrow(cursor, "key");
                    int valueColumn = CursorUtil.getColumnIndexOrThrow(cursor, "value");
                    int appIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "appId");
                    int localeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "locale");
                    // Each column is checked with isNull so that a NULL cell maps to a null field.
                    // An empty table yields an empty list.
                    ArrayList labels = new ArrayList(cursor.getCount());
                    while(cursor.moveToNext()) {
                        ZDLabelEntity label = new ZDLabelEntity();
                        label.setKey((cursor.isNull(keyColumn) ? null : cursor.getString(keyColumn)));
                        label.setValue((cursor.isNull(valueColumn) ? null : cursor.getString(valueColumn)));
                        label.setAppId((cursor.isNull(appIdColumn) ? null : cursor.getString(appIdColumn)));
                        label.setLocale((cursor.isNull(localeColumn) ? null : cursor.getString(localeColumn)));
                        labels.add(label);
                    }
                    return labels;
                }
                finally {
                    cursor.close();
                }
            }

            @Override
            public final void finalize() {
                // The same query object serves every re-run of call, so it is released only when
                // the Callable is finalized.
                sqLiteQuery.release();
            }
        });
    }

    @Override
    public final void updateResource(ArrayList<ZDLabelEntity> array) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // The whole list goes in one transaction, so a failure on any element rolls back every
            // insert.
            this.__insertionAdapterOfZDLabelEntity.insert(array);
            this.__db.setTransactionSuccessful();
        }
        finally {
            this.__db.endTransaction();
        }
    }
}
