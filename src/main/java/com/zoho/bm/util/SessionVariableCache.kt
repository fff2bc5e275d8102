/*
 * Keeps session variable lists per bot in one process-wide map and pushes them to the server
 * whenever a session is seen. initialize stores a list and starts a SessionEntityObserver, whose
 * callbacks reach updateSessionVariablesRemote through SessionVariableUpdater. All reads and
 * writes of the map synchronize on the map itself. The list is read at send time, so a
 * setSessionVariables or clearSessionVariables call made before the push changes what is sent.
 */
package com.zoho.bm.util

import android.content.Context
import com.zoho.bm.network.ZDASAPGCNetworkInterface
import com.zoho.gc.gc_base.ZohoNetworkProvider
import com.zoho.im.chat.database.SessionRepository
import com.zoho.im.chat.database.ZDGCDatabase
import com.zoho.im.chat.network.ChatNetworkProvider
import com.zoho.im.chat.network.DomainInterceptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object SessionVariableCache {

    /**
     * Keyed by bot id; each value is the list exactly as passed in, not a copy.
     */
    val sessionVariablesByBot = HashMap<String, ArrayList<HashMap<String, Any>>>()

    fun initialize(context: Context, orgId: String, botId: String, domain: String, sessionVariables: ArrayList<HashMap<String, Any>>) {
        synchronized(sessionVariablesByBot) { sessionVariablesByBot[botId] = sessionVariables }
        val database = ZDGCDatabase.getDatabase(context)
        val sessionEntityDao = SessionRepository(database.getSessionDao())
        CoroutineScope(Dispatchers.IO).launch {
            SessionEntityObserver(sessionEntityDao, botId, orgId, domain).observe()
        }
    }

    /**
     * A missing bot and a null value both give a new empty list, so callers never receive null.
     */
    fun getSessionVariables(botId: String): ArrayList<HashMap<String, Any>> {
        return synchronized(sessionVariablesByBot) {
            if (sessionVariablesByBot.containsKey(botId)) {
                sessionVariablesByBot[botId] ?: ArrayList()
            } else {
                ArrayList()
            }
        }
    }

    fun setSessionVariables(botId: String, sessionVariables: ArrayList<HashMap<String, Any>>) {
        synchronized(sessionVariablesByBot) { sessionVariablesByBot[botId] = sessionVariables }
    }

    fun clearSessionVariables(botId: String) {
        synchronized(sessionVariablesByBot) {
            if (sessionVariablesByBot.containsKey(botId)) {
                sessionVariablesByBot.remove(botId)
            }
        }
    }

    suspend fun updateSessionVariablesRemote(sessionId: String?,
                                     orgId: String?,
                                     appId: String?, domain: String?) {
        val params = HashMap<String?, Any?>()
        // appId is used here as a bot id; when the call comes through SessionUpdateCallback it
        // carries the bot id, so this finds the list stored by initialize.
        params.put("sessionVariableValues", getSessionVariables(appId!!))
        val chatNetworkProvider = ChatNetworkProvider()
        val okHttpClient = ZohoNetworkProvider.clientBuilder
            .addInterceptor(DomainInterceptor(domain!!)).build()
        // A new Retrofit client is built on every call, with the domain as the base URL and a
        // DomainInterceptor added to ZohoNetworkProvider.clientBuilder.
        val networkInterface = Retrofit.Builder()
            .baseUrl(domain)
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient)
            .build()
            .create(ZDASAPGCNetworkInterface::class.java)
        val headers = HashMap<String?, Any?>()
        headers["sessionId"] = sessionId
        headers["appId"] = appId
        headers["integOrgId"] = orgId
        headers["integOrgType"] = "ZOHO_DESK"
        headers["action"] = "updateSessionVariableValues"
        networkInterface.updateSessionVariables(headers, params, HashMap())
    }

}
