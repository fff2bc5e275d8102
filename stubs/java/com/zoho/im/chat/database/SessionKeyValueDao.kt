package com.zoho.im.chat.database

import kotlinx.coroutines.flow.Flow

/** Stand-in: the session store the chat code reads and writes (SessionRepository implements it). */
interface SessionKeyValueDao {
    fun getKeyValue(appId: String, key: String): GCKeyValueEntity?
    fun observeSession(appId: String): Flow<ZDGCSessionEntity?>?
    fun insertKeyValue(keyValueEntity: GCKeyValueEntity)
    fun insertSession(session: ZDGCSessionEntity)
    fun getSession(appId: String): ZDGCSessionEntity?
    fun updateSession(session: ZDGCSessionEntity)
    fun delete(appId: String)
    fun deleteApp(appId: String)
}
