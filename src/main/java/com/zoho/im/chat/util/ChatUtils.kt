/*
 * Connects token hooks registered in ZInternalUtil.tokenHookMap to coroutines, and maps file URLs
 * to broad MIME categories. Both auth functions look up the hook by key, hand it a ZDTokenHook
 * callback, and suspend until that callback resumes the continuation. When no hook is registered
 * under the key, they resume at once.
 */
package com.zoho.im.chat.util

import android.webkit.MimeTypeMap
import com.zoho.gc.gc_base.ZDChatCallback
import com.zoho.gc.gc_base.ZInternalUtil
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

internal object ChatUtils {
    /**
     * Resolves to "GUEST" when no hook is registered or the hook chooses guest, and to "LOGGEDIN"
     * when a token arrives; the token itself is not kept. It rethrows the hook's exception on
     * failure.
     */
    internal suspend fun getAuthToken(hookKey: String): String =
        suspendCoroutine { continuation ->
            if (ZInternalUtil.tokenHookMap.containsKey(hookKey)) {
                val h: ZDChatCallback.ZDHook<ZDChatCallback.ZDTokenHook>? =
                    ZInternalUtil.tokenHookMap[hookKey] as ZDChatCallback.ZDHook<ZDChatCallback.ZDTokenHook>?
                h?.invoke(object : ZDChatCallback.ZDTokenHook {
                    override fun goAsGuest() {
                        continuation.resume("GUEST")
                    }

                    override fun onFailed(exception: Exception) {
                        continuation.resumeWithException(exception)
                    }

                    override fun onTokenReceived(token: String) {
                        continuation.resume("LOGGEDIN")
                    }

                })
            } else {
               continuation.resume("GUEST")
            }
        }

    fun getMimeCategory(attachmentUrl: String): String {
        // Takes the text after the last dot, then cuts off any query string, so "a/photo.jpg?x=1"
        // gives "jpg"; with no dot the extension is empty.
        val extension = attachmentUrl
            .substringAfterLast('.', "")
            .substringBefore('?')
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        return when {
            mimeType?.startsWith("image/") == true -> "image/*"
            mimeType?.startsWith("video/") == true -> "video/*"
            mimeType?.startsWith("audio/") == true -> "audio/*"
            else -> "file/*"
        }
    }

    /**
     * Unlike getAuthToken, this never fails: TokenResumer also turns a failure into an empty map,
     * so callers get either an Authorization header or no headers.
     */
    internal suspend fun getAuthHeaders(hookKey: String): HashMap<String,Any> =
        suspendCoroutine { continuation ->
            if (ZInternalUtil.tokenHookMap.containsKey(hookKey)) {
                val h: ZDChatCallback.ZDHook<ZDChatCallback.ZDTokenHook> =
                    ZInternalUtil.tokenHookMap[hookKey] as ZDChatCallback.ZDHook<ZDChatCallback.ZDTokenHook>
                h.invoke(TokenResumer(continuation))
            } else {
                continuation.resume(hashMapOf())
            }
        }
}
