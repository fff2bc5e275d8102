package com.zoho.bm.wms

import com.zoho.im.chat.chatinterface.ChatConnectionListener

/**
 * Stand-in: the messaging socket's connection events for one user, passed to the chat's listener;
 * domain is the server the socket connects to.
 */
class ConnectionHandler(private val connectionCallback: ChatConnectionListener, val domain: String) {
    fun onBeforeConnect() = connectionCallback.onBeforeconnect()

    fun onConnect(wmsId: String) = connectionCallback.onConnect(wmsId, null, null, null, null, null)

    fun onDisconnect() = connectionCallback.onDisconnect(false)
}
