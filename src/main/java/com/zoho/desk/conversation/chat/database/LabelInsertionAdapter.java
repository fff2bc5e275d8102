/*
 * Tells Room how to write a ZDLabelEntity into the label table. Because of INSERT OR REPLACE, a
 * row that hits a unique constraint overwrites the existing row instead of raising an error.
 */
package com.zoho.desk.conversation.chat.database;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.zoho.desk.conversation.database.ZDLabelEntity;

public final class LabelInsertionAdapter extends EntityInsertionAdapter<ZDLabelEntity> {
    public LabelInsertionAdapter(RoomDatabase __db) {
        super(__db);
    }

    @Override
    public final String createQuery() {
        return "INSERT OR REPLACE INTO `label` (`key`,`value`,`appId`,`locale`) VALUES (?,?,?,?)";
    }

    @Override
    public final void bind(SupportSQLiteStatement stmt, ZDLabelEntity value) {
        if (value.getKey() == null) {
            stmt.bindNull(1);
        } else {
            stmt.bindString(1, value.getKey());
        }
        if (value.getValue() == null) {
            stmt.bindNull(2);
        } else {
            stmt.bindString(2, value.getValue());
        }
        if (value.getAppId() == null) {
            stmt.bindNull(3);
        } else {
            stmt.bindString(3, value.getAppId());
        }
        if (value.getLocale() == null) {
            stmt.bindNull(4);
        } else {
            stmt.bindString(4, value.getLocale());
        }
    }
}
