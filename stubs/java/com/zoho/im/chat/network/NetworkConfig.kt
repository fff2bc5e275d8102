package com.zoho.im.chat.network

/** Stand-in: the base address of the chat server the bot's info named. */
object NetworkConfig {
    private var baseUrl = ""

    @JvmStatic
    fun getBaseUrl(): String = baseUrl

    @JvmStatic
    fun setBaseUrl(url: String) {
        baseUrl = url
    }
}
