package com.zoho.desk.conversation.chat.database;

import com.zoho.desk.conversation.database.ZDLabelEntity;
import java.util.ArrayList;
import java.util.List;
import kotlinx.coroutines.flow.Flow;

/** Stand-in: the label (localised text) store of the chat. */
public interface ZDChatInterface {
    Flow<List<ZDLabelEntity>> getResources();

    void delete(String botId);

    void updateResource(ArrayList<ZDLabelEntity> labels);
}
