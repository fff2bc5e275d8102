/*
 * Gives the SQL for a Room shared statement that deletes every label row whose appId equals the
 * single bound parameter.
 */
package com.zoho.desk.conversation.chat.database;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

public final class LabelDeleteStatement extends SharedSQLiteStatement {
    public LabelDeleteStatement(RoomDatabase database) {
        super(database);
    }

    @Override
    public final String createQuery() {
        return "DELETE FROM label WHERE  appId=?";
    }
}
