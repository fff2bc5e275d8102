/*
 * Handles the result of an app's token hook by opening the "IM" PEX connection for the stored id.
 * It passes the connector's domain and uses the connector as listener.
 */
package com.zoho.bm.usecases

import com.zoho.bm.wms.PexConnector
import com.zoho.gc.gc_base.ZDChatCallback
import com.zoho.wms.common.WmsService

class WmsTokenHook (
    private val sessionId: String,
    private val connector: ChatConnectionManager,
): ZDChatCallback.ZDTokenHook {
    override fun goAsGuest() {
        PexConnector.instance.connect(WmsService("IM"), sessionId, connector.domain, connector)
    }

    override fun onFailed(exception: Exception) {
    }

    override fun onTokenReceived(token: String) {
        // This is the same connection as goAsGuest, but authenticated with the received token.
        PexConnector.instance.connectWithToken(WmsService("IM"), token, sessionId, connector.domain, connector)
    }

}
