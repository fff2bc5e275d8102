/*
 * Holds one session's identifiers so that update can pass them to
 * SessionVariableCache.updateSessionVariablesRemote.
 */
package com.zoho.bm.util

class SessionVariableUpdater(
    private val sessionId: String?,
    private val orgId: String?,
    private val appId: String?,
    private val domain: String?
) {
    suspend fun update() {
        SessionVariableCache.updateSessionVariablesRemote(sessionId, orgId, appId, domain)
    }
}
