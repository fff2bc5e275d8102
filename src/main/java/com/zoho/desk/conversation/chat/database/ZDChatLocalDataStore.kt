/*
 * Wraps another ZDChatInterface and passes label reads, deletes by bot id and label updates
 * straight through to it.
 */
package com.zoho.desk.conversation.chat.database

import com.zoho.desk.conversation.database.ZDLabelEntity

import kotlinx.coroutines.flow.Flow

class ZDChatLocalDataStore(private val dao: ZDChatInterface) : ZDChatInterface {
    override fun getResources(): Flow<List<ZDLabelEntity>> {
        return dao.getResources()
    }

    override fun delete(botId: String) {
        dao.delete(botId)
    }

    override fun updateResource(labels: ArrayList<ZDLabelEntity>) {
        dao.updateResource(labels)
    }
}
