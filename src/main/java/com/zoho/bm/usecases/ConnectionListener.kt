/*
 * Turns chat connection callbacks into conversation syncs: onConnect and onReconnect each launch
 * syncConversation(0, 50) on the repository's scope, and the other callbacks do nothing.
 */
package com.zoho.bm.usecases

import com.zoho.im.chat.chatinterface.ChatConnectionListener
import java.util.Hashtable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ConnectionListener(private val repository: ChatUseCases) :ChatConnectionListener{
    override fun onBeforeconnect() {
    }

    override fun onConnect(
        reviewerid: String?, name: String?, email: String?, photourl: String?, s: String?,
        previewmsgid: Hashtable<*, *>?
    ) {
        repository.scope.launch { repository.syncConversation(0,50) }
    }

    override fun onDisconnect(reauthenticate: Boolean) {}

    override fun onNetworkUp() {
    }

    override fun onReconnect() {
        // Runs the same sync as onConnect, so a reconnect refreshes the same range as a first
        // connect.
        repository.scope.launch { repository.syncConversation(0,50) }
    }
}
