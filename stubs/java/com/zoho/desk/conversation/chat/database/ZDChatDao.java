package com.zoho.desk.conversation.chat.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import com.zoho.desk.conversation.database.ZDLabelEntity;
import java.util.ArrayList;
import java.util.List;
import kotlinx.coroutines.flow.Flow;

/** Stand-in: the label DAO of ZDChatDb (table label). */
@Dao
public abstract class ZDChatDao implements ZDChatInterface {
    @Override
    @Query("SELECT * FROM label")
    public abstract Flow<List<ZDLabelEntity>> getResources();

    @Override
    @Query("DELETE FROM label WHERE appId = :botId")
    public abstract void delete(String botId);

    @Override
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void updateResource(ArrayList<ZDLabelEntity> labels);
}
