package com.zoho.im.chat.network

/** Stand-in: the chat server address the bot's info named (serverUrl). */
object ChatNetworkConfig {
    private var serverUrl = ""

    @JvmStatic
    fun getServerUrl(): String = serverUrl

    @JvmStatic
    fun setServerUrl(url: String) {
        serverUrl = url
    }
}
