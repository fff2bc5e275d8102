package com.zoho.im.chat.pojo

/** Stand-in: the chat configuration shown on the welcome screen. */
class ZDConfig {
    var isDefaultBotPresent: Boolean = false
}
