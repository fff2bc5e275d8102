package com.zoho.messenger.api

import com.zoho.bm.wms.ConnectionHandler
import java.util.concurrent.ConcurrentHashMap

/** Stand-in: the connection handler of each socket user; it names the server and hears the link. */
object ZohoService {
    internal val handlers = ConcurrentHashMap<String, ConnectionHandler>()

    @JvmStatic
    fun setConnectionHandler(wmsId: String, handler: ConnectionHandler) {
        handlers[wmsId] = handler
    }
}
