/*
 * Implements ZiaRequestDispatcher on top of ZDZiaNetworkInterface, using the same request shapes
 * as the labels client. fetchResources requests the labels resource type for the given language.
 * initiateChat adds the session id to the payload and calls the interface's sendMessage. sendChat
 * calls the interface's initiateChat with the caller's maps.
 */
package com.zoho.answerbot.network

class ZiaNetworkClient(private val networkInterface: ZDZiaNetworkInterface) : ZiaRequestDispatcher {

    override suspend fun fetchResources(language: String, headers: HashMap<String, Any>): Any? {
        // A new map is built on each call, so for example "fr" sends language=fr and type=labels.
        var params = hashMapOf<String, Any>("language" to language, "type" to "labels")
        return networkInterface.getResources(params, headers)
    }

    override suspend fun initiateChat(sessionId: String,
                                      payload: HashMap<String, Any>,
                                      cookies: HashMap<String, Any>,
                                      headers: HashMap<String, Any>): Any? {
        // This changes the caller's payload map in place, overwriting any earlier sessionId value.
        payload["sessionId"] = sessionId
        return networkInterface.sendMessage(payload, cookies, headers)
    }

    override suspend fun sendChat(payload: HashMap<String, Any>,
                                  cookies: HashMap<String, Any>,
                                  headers: HashMap<String, Any>): Any? {
        // The payload is forwarded as given, with no session id added here, unlike in
        // initiateChat.
        return networkInterface.initiateChat(payload, cookies, headers)
    }


}
