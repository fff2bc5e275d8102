/*
 * Stores the given session entity through the repository's local data source when save is called.
 */
package com.zoho.gc.usecases

import com.zoho.im.chat.database.ZDGCSessionEntity

class SessionSaver(private val repository: ChatSessionManager, private val session: ZDGCSessionEntity) {

    fun save() {
        repository.localDataSource.insertSession(session)
    }
}
