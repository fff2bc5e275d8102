/*
 * Manages a PEX connection for one session's wmsId and passes every connection lifecycle event on
 * to the supplied ConnectionListener, while keeping a connected flag. connect either gives a
 * WmsTokenHook to the hook the app registered for appId or connects directly as guest. Either way,
 * this instance becomes the connection listener. listenForMessages registers a handler for the
 * wmsId. That handler saves the session's new status through localDataSource and turns matching
 * "imTalk" payloads into a Message for the callback. The connected flag is set by onConnect and
 * markConnected, and cleared by onDisconnect and disconnect.
 */
package com.zoho.bm.usecases

import com.zoho.chat.ui.BusinessMessagingRegistry
import com.zoho.bm.wms.PexConnector
import com.zoho.desk.conversation.pojo.Message
import com.zoho.gc.gc_base.Logger
import com.zoho.gc.gc_base.ZDChatCallback
import com.zoho.gc.gc_base.ZInternalUtil
import com.zoho.im.chat.chatinterface.ChatConnectionListener
import com.zoho.im.chat.database.SessionKeyValueDao
import com.zoho.im.chat.database.ZDGCSessionEntity
import com.zoho.im.chat.util.ChatHelper
import com.zoho.messenger.api.PEXLibrary
import com.zoho.messenger.api.handler.MessageHandler
import com.zoho.wms.common.WmsService
import java.util.Hashtable

class ChatConnectionManager(
    val appId: String,
    val domain: String,
    private var localDataSource: SessionKeyValueDao,
    val connectionInterface: ConnectionListener
): ChatConnectionListener {

    // Uses the app's registered token hook when present, otherwise connects directly as guest.
    fun connect(session: ZDGCSessionEntity) {
        // Does nothing when the wmsId is already connected, so repeated calls open no second
        // connection.
        if(!PEXLibrary.isConnected(session.wmsId)) {
            val wmsId = session.wmsId
            if(ZInternalUtil.tokenHookMap.containsKey(appId)){
                // This plain cast throws ClassCastException if the value stored for appId is not a
                // ZDHook.
                val registry = ZInternalUtil.tokenHookMap[appId] as ZDChatCallback.ZDHook
                // The hook chooses the route: WmsTokenHook then connects with a token or as guest,
                // using this manager's domain.
                registry.invoke(WmsTokenHook(wmsId, this))
            } else {
                PexConnector.instance.connect(WmsService("IM"), wmsId, domain, this)
            }
        }
    }
    fun listenForMessages(session: ZDGCSessionEntity, onMessageReceived: (Message) -> Unit) {
        val wmsId = session.wmsId
        BusinessMessagingRegistry.registerMessageHandler(
            wmsId,
            object : MessageHandler() {
                override fun onCustomMessage(msg: Any) {
                    super.onCustomMessage(msg)
                    // Any custom message counts as proof the link is live, including ones the
                    // filter below rejects.
                    markConnected()
                    val hashtable = msg as? Hashtable<Any?, Any?>
                    if (
                        hashtable?.containsKey("type") == true && hashtable["type"] == "imTalk"
                        && hashtable["appId"].toString() == appId
                    ) {
                        val sessionEntity = hashtable["message"] as? Hashtable<*, *>
                        val transformedSession = sessionEntity?.get("session") as? Hashtable<*, *>
                        // A missing session map or status gives the text "null", because toString
                        // on a null value returns "null".
                        session.status = transformedSession?.get("status").toString()
                        // The session is saved before parsing, so the status is stored even when
                        // parseMessage returns null.
                        saveSession(session)
                        Logger.checkAndLogMessage("112233 onCustomMessage " + hashtable)
                        val message = parseMessage(hashtable, session.sessionId)
                        if (message != null) {
                            onMessageReceived(message)
                        }
                    }
                }
            },
        )
    }
    fun disconnect(session: ZDGCSessionEntity) {
        val wmsId = session.wmsId
        // The flag is cleared even when the wmsId was not connected.
        connected = false
        if (PEXLibrary.isConnected(wmsId)) {
            PEXLibrary.disconnect(wmsId)
            Logger.checkAndLogMessage("PEX Disconnected")
        }
    }

    /**
     * Only this class writes the flag: markConnected, onConnect, onDisconnect and disconnect.
     */
    var connected = false
        private set

    fun markConnected() {
        connected = true
    }

    private fun parseMessage(
        hashtable: Hashtable<Any?, Any?>,
        sessionId: String
    ): Message? {
        // Hashtable is itself a Map, so Hashtable payloads take this branch. Any other Map, such
        // as a HashMap, falls through and is copied into a Hashtable.
        return if (hashtable.containsKey("message") && (hashtable["message"] is Hashtable<*, *>)) {
            val message = hashtable["message"] as? Hashtable<Any?, Any?>
            message?.let {
                ChatHelper.parseMessage(message as Map<String, Any?>, sessionId, hashtable["appId"].toString())
            }
        } else if (hashtable.containsKey("message") && (hashtable["message"] is Map<*, *>)) {
            val message = hashtable["message"] as Map<*, *>
            ChatHelper.parseMessage(Hashtable(message) as Map<String, Any?>, sessionId, hashtable["appId"].toString())
        } else {
            null
        }
    }
    private fun saveSession(session: ZDGCSessionEntity) {
        localDataSource.insertSession(session)
    }

    override fun onBeforeconnect() {
        connectionInterface.onBeforeconnect()
    }

    override fun onConnect(
        p0: String?,
        p1: String?,
        p2: String?,
        p3: String?,
        p4: String?,
        details: Hashtable<*, *>?
    ) {
        // The flag is set before the listener is called, so the listener already sees connected as
        // true.
        connected = true
        connectionInterface.onConnect(p0, p1, p2, p3, p4, details)
    }

    override fun onDisconnect(isDisconnect: Boolean) {
        // The flag is cleared first, so the listener sees connected as false.
        connected = false
        connectionInterface.onDisconnect(isDisconnect)
    }

    override fun onNetworkUp() {
        connectionInterface.onNetworkUp()
    }

    override fun onReconnect() {
        connectionInterface.onReconnect()
    }
}
