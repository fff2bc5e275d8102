/*
 * Watches the stored session for one bot and hands each session it delivers to
 * SessionUpdateCallback, which pushes the bot's session variables. Errors go to NoOpErrorHandler,
 * and completion does nothing.
 */
package com.zoho.bm.util

import com.zoho.im.chat.database.SessionRepository
import io.reactivex.schedulers.Schedulers

class SessionEntityObserver(
    private val sessionEntityDao: SessionRepository,
    private val botId: String,
    private val orgId: String,
    private val domain: String
) {

    fun observe() {
        sessionEntityDao.getSessionMaybe(botId)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(
                SessionUpdateCallback(orgId, botId, domain),
                NoOpErrorHandler,
                { }
            )
    }

}
