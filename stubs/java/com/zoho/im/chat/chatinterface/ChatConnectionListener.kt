package com.zoho.im.chat.chatinterface

import java.util.Hashtable

/** Stand-in: the messaging socket's connection events, as the chat listens to them. */
interface ChatConnectionListener {
    fun onBeforeconnect()
    fun onConnect(p0: String?, p1: String?, p2: String?, p3: String?, p4: String?, details: Hashtable<*, *>?)
    fun onDisconnect(isDisconnect: Boolean)
    fun onNetworkUp()
    fun onReconnect()
}
