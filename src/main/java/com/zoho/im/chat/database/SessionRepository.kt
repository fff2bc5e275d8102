/*
 * Repository that passes session and key-value reads, writes and deletes to a SessionDao, with no
 * caching or logic of its own. Each method makes exactly one DAO call and returns what that call
 * returns.
 */
package com.zoho.im.chat.database

import io.reactivex.Maybe
import kotlinx.coroutines.flow.Flow

class SessionRepository(private val sessionDao: SessionDao) : SessionKeyValueDao {

    override fun getKeyValue(appId: String, key: String): GCKeyValueEntity? {
        return sessionDao.getKeyValue(appId, key)
    }

    override fun observeSession(appId: String): Flow<ZDGCSessionEntity?>? {
        return sessionDao.observeSession(appId)
    }

    override fun insertKeyValue(keyValueEntity: GCKeyValueEntity) {
        sessionDao.insertKeyValue(keyValueEntity)
    }

    override fun insertSession(session: ZDGCSessionEntity) {
        sessionDao.updateSession(session)
    }

    override fun getSession(appId: String): ZDGCSessionEntity? {
        return sessionDao.getSession(appId)
    }

    override fun updateSession(session: ZDGCSessionEntity) {
        sessionDao.insertSession(session)
    }

    /**
     * Not an override of SessionKeyValueDao. It exposes the DAO's RxJava Maybe to callers that
     * want a reactive single lookup instead of a nullable result.
     */
    fun getSessionMaybe(appId: String): Maybe<ZDGCSessionEntity> {
        return sessionDao.getSessionMaybe(appId)
    }

    override fun delete(appId: String) {
        sessionDao.deleteSession(appId)
    }

    override fun deleteApp(appId: String) {
        sessionDao.deleteAppSessions(appId)
    }
}
