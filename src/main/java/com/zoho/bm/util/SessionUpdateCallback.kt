/*
 * For each delivered session, starts a coroutine on the IO dispatcher that sends the cached
 * session variables for that session.
 */
package com.zoho.bm.util

import com.zoho.im.chat.database.ZDGCSessionEntity
import io.reactivex.functions.Consumer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SessionUpdateCallback(
    private val orgId: String,
    private val botId: String,
    private val domain: String
) : Consumer<ZDGCSessionEntity> {
    override fun accept(session: ZDGCSessionEntity) {
        val sessionId= session.sessionId
        CoroutineScope(Dispatchers.IO).launch {
            // botId fills the updater's appId slot, which is the key the cache is read with.
            SessionVariableUpdater(
                sessionId, orgId, botId, domain
            ).update()
        }

    }

}
