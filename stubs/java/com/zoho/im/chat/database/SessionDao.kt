package com.zoho.im.chat.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Maybe
import kotlinx.coroutines.flow.Flow

/**
 * Stand-in: the Room DAO of the session database (ZDGCDatabase) that SessionRepository calls;
 * sessions and key-values are keyed by app id.
 */
@Dao
abstract class SessionDao {

    @Query("SELECT * FROM KeyValue WHERE appId = :appId AND `key` = :key LIMIT 1")
    abstract fun getKeyValue(appId: String, key: String): GCKeyValueEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertKeyValue(keyValueEntity: GCKeyValueEntity)

    @Query("SELECT * FROM sessions WHERE appId = :appId LIMIT 1")
    abstract fun observeSession(appId: String): Flow<ZDGCSessionEntity?>

    @Query("SELECT * FROM sessions WHERE appId = :appId LIMIT 1")
    abstract fun getSession(appId: String): ZDGCSessionEntity?

    /** The session of the app as a Maybe, empty when none is stored. */
    open fun getSessionMaybe(appId: String): Maybe<ZDGCSessionEntity> =
        Maybe.fromCallable { getSession(appId) }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertSession(session: ZDGCSessionEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun updateSession(session: ZDGCSessionEntity)

    @Query("DELETE FROM sessions WHERE appId = :appId")
    abstract fun deleteSession(appId: String)

    /** Drops the app's sessions and its key-values. */
    open fun deleteAppSessions(appId: String) {
        deleteSession(appId)
        deleteKeyValues(appId)
    }

    @Query("DELETE FROM KeyValue WHERE appId = :appId")
    abstract fun deleteKeyValues(appId: String)
}
