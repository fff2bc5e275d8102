package com.zoho.messenger.api

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.zoho.messenger.api.config.WmsConfig
import com.zoho.wms.common.WmsService
import com.zoho.wms.common.pex.PEXException
import com.zoho.wms.common.pex.credentials.OauthToken
import java.util.Hashtable
import java.util.concurrent.ConcurrentHashMap
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Stand-in: the messaging socket. connect opens a web socket to the connection handler's server
 * (its /bm/wms, one per user id); each JSON message the server pushes reaches the user's
 * MessageHandler as nested Hashtables (objects) and ArrayLists (arrays).
 */
object PEXLibrary {
    private val client = OkHttpClient()
    private val sockets = ConcurrentHashMap<String, WebSocket>()

    @JvmStatic
    fun isConnected(wmsId: String): Boolean = sockets.containsKey(wmsId)

    @JvmStatic
    fun connect(wmsId: String, key: String?, credentials: Any, service: WmsService?, config: WmsConfig, extras: Hashtable<String, Any>) {
        val handler = ZohoService.handlers[wmsId] ?: throw PEXException("no connection handler for $wmsId")
        val url = handler.domain.toHttpUrl().newBuilder().encodedPath("/bm/wms")
            .addQueryParameter("wmsId", wmsId)
            .addQueryParameter("service", service?.name ?: "")
            .addQueryParameter("capabilities", config.capabilities())
            .build()
        val request = Request.Builder().url(url)
        if (credentials is OauthToken) request.header("Authorization", "Bearer " + credentials.token)
        handler.onBeforeConnect()
        client.newWebSocket(request.build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                sockets[wmsId] = webSocket
                handler.onConnect(wmsId)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                ZohoMessenger.handlers[wmsId]?.onCustomMessage(toTable(JsonParser.parseString(text)))
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                if (sockets.remove(wmsId, webSocket)) handler.onDisconnect()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (sockets.remove(wmsId, webSocket)) handler.onDisconnect()
            }
        })
    }

    @JvmStatic
    fun disconnect(wmsId: String) {
        sockets.remove(wmsId)?.close(1000, null)
    }

    private fun toTable(element: JsonElement): Any? = when {
        element.isJsonObject -> Hashtable<Any?, Any?>().apply {
            for ((name, value) in element.asJsonObject.entrySet()) toTable(value)?.let { put(name, it) }
        }
        element.isJsonArray -> element.asJsonArray.mapTo(ArrayList()) { toTable(it) }
        element.isJsonNull -> null
        element.asJsonPrimitive.isNumber -> element.asNumber.toLong()
        element.asJsonPrimitive.isBoolean -> element.asBoolean
        else -> element.asString
    }
}
