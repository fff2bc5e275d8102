/*
 * Connects one user to the PEX messaging service, either anonymously by id or with an OAuth access
 * token. Both connect methods store the id, register a ConnectionHandler for it with ZohoService,
 * and call PEXLibrary.connect only when that id is not already connected, asking for chat and
 * presence capabilities. Every failure inside the try blocks is logged and swallowed, so callers
 * get no exception from either connect method. The companion object holds one shared instance and
 * a helper that drops the first dot-separated label of a url.
 */
package com.zoho.bm.wms

import com.zoho.bm.usecases.ChatConnectionManager
import com.zoho.gc.gc_base.Logger
import com.zoho.im.chat.chatinterface.ChatConnectionListener
import com.zoho.messenger.api.PEXLibrary
import com.zoho.messenger.api.ZohoService
import com.zoho.messenger.api.config.WmsConfig
import com.zoho.wms.common.WmsService
import com.zoho.wms.common.exception.WMSCommunicationException
import com.zoho.wms.common.pex.PEXException
import com.zoho.wms.common.pex.credentials.OauthToken
import com.zoho.wms.common.pex.credentials.WMSAnnonUser
import java.util.Hashtable

class PexConnector {
    
    /**
     * Set to the last id passed to either connect method; it is overwritten on each call.
     */
    var wmsId : String = ""
    
    companion object {
        val instance = PexConnector()
        
        // Returns everything after the first dot of the given url
        fun extractDomain(url : String): String {
            // An empty url is logged and answered with a fixed fallback domain rather than an
            // error.
            if(url.isEmpty()){
                Logger.checkAndLogMessage("Url passed for PEX is empty")
                return "service.example"
            }else{
                val urlLength = url.length
                // With no dot, indexOf gives -1, so the start index becomes 0 and the whole url is
                // returned; "chat.example.com" gives "example.com".
                return url.substring(url.indexOf(".") + 1, urlLength)
            }
        }
    }
    
    fun connect(
        service: WmsService?,
        mWmsId : String,
        domain : String,
        connectionCallback: ChatConnectionListener
                ) {
        this.wmsId = mWmsId
        
        try {
            var connectionHandler = ConnectionHandler(connectionCallback,domain)
            // The handler is registered on every call, even when the id is already connected, so a
            // new callback and domain replace the old ones without reconnecting.
            ZohoService.setConnectionHandler(mWmsId, connectionHandler)
            if (!PEXLibrary.isConnected(mWmsId)) {
                // The anonymous user's name is the same string as its id.
                var annonUser = WMSAnnonUser(mWmsId)
                annonUser.setUserName(mWmsId)

                val wmsCapabilitySet = WmsConfig(1024)
                wmsCapabilitySet.enableChat()
                wmsCapabilitySet.enableChatPresence()
                wmsCapabilitySet.enableOrgPresence()
                wmsCapabilitySet.enablePersonalPresence()
                
                // Passes the same capability set and an empty extra-parameter table as the token
                // path does.
                PEXLibrary.connect(mWmsId, null, annonUser, service, wmsCapabilitySet, Hashtable<String, Any>())
            }
        } catch (e: PEXException) {
            Logger.checkAndLogMessage("PEX EXCEPTION ${e.message}")
        } catch (e: WMSCommunicationException) {
            Logger.checkAndLogMessage("WMSCommunicationException ${e.message}")
        } catch (e: Exception) {
            Logger.checkAndLogMessage("Exception ${e.message}")
        }
    }
    
    fun connectWithToken(
        service: WmsService?,
        accessToken: String?,
        zuid : String,
        domain : String,
        connectionCallback:ChatConnectionManager
                        ) 
    {
        // Set before connecting because the connect call below reads wmsId, which therefore equals
        // zuid.
        this.wmsId = zuid
        // The token is built outside the try block, so an exception from its construction or scope
        // setters is not caught here.
        val oauthToken = OauthToken(accessToken, 0L)
        oauthToken.setUserscope("basic")
        oauthToken.setOprscope("READ")
        try {
            var connectionHandler = ConnectionHandler(connectionCallback,domain)
            // As in connect, the handler for this id is replaced on every call before the
            // connected check.
            ZohoService.setConnectionHandler(zuid, connectionHandler)
            
            if (!PEXLibrary.isConnected(zuid)) {
                
                val wmsCapabilitySet = WmsConfig(1024)
                wmsCapabilitySet.enableChat()
                wmsCapabilitySet.enableChatPresence()
                wmsCapabilitySet.enableOrgPresence()
                wmsCapabilitySet.enablePersonalPresence()

                PEXLibrary.connect(wmsId,null, oauthToken, service, wmsCapabilitySet, Hashtable<String, Any>())
            }
 
        } catch (e: PEXException) {
            Logger.checkAndLogMessage("PEX EXCEPTION ${e.message}")
        } catch (e: WMSCommunicationException) {
            Logger.checkAndLogMessage("WMSCommunicationException ${e.message}")
        } catch (e: Exception) {
            Logger.checkAndLogMessage("Exception ${e.message}")
        }
    }
}
