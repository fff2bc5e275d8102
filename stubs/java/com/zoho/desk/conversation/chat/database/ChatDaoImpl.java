package com.zoho.desk.conversation.chat.database;

import androidx.collection.ArrayMap;

/**
 * Stand-in: the relation loaders MessagePagingSource calls between its two cursor passes. The
 * paging source the DAO serves is Room's own (NewChatDao), so these leave the maps as they are.
 */
public class ChatDaoImpl {
    public static void loadActors(ChatDaoImpl dao, ArrayMap map) {
    }

    public static void loadChatLayouts(ChatDaoImpl dao, ArrayMap map) {
    }

    public static void loadLayouts(ChatDaoImpl dao, ArrayMap map) {
    }
}
