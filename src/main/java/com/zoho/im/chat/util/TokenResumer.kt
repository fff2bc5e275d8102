/*
 * Adapts the token hook callback to a suspended coroutine by resuming it with HTTP headers. A
 * received token yields an Authorization entry. Guest mode and failure both yield an empty map, so
 * the waiting caller never sees an exception.
 */
package com.zoho.im.chat.util

import com.zoho.gc.gc_base.ZDChatCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class TokenResumer(private val continuation: Continuation<HashMap<String, Any>>) :
    ZDChatCallback.ZDTokenHook {
    override fun goAsGuest() {
        continuation.resume(hashMapOf())
    }

    // A failed token fetch falls back to no auth headers
    override fun onFailed(exception: Exception) {
        continuation.resume(hashMapOf())
    }

    override fun onTokenReceived(token: String) {
        val map: HashMap<String, Any> = hashMapOf("Authorization" to "Zoho-oauthtoken ${token}")
        continuation.resume(map)
    }
}
