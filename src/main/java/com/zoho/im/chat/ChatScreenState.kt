/*
 * The states a chat screen can show: a welcome screen with its config, a chat with a session, or a
 * default.
 */
package com.zoho.im.chat

import com.zoho.im.chat.database.ZDGCSessionEntity
import com.zoho.im.chat.pojo.ZDConfig

sealed class ChatScreenState {
    data class WelcomeScreen(val mZDConfig: ZDConfig) : ChatScreenState()
    data class ChatScreen(val session: ZDGCSessionEntity) : ChatScreenState()
    data class Default(var id : Int = 1) : ChatScreenState()
}
