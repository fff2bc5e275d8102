/*
 * Exposes a global auto-download flag and a clear-data call that empties Glide's image caches,
 * then reports success to the caller.
 */
package com.zoho.desk.conversation

import android.content.Context
import com.bumptech.glide.Glide
import com.zoho.gc.gc_base.ZDChatCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object ZDChatSDK {

    @JvmField
    var autoDownload: Boolean = true

    @JvmStatic
    fun clearData(botId: String, context: Context, clearDataInterface: ZDChatCallback.ZDClearDataCallback) {
        // Success is reported as soon as this returns, without waiting for the background
        // disk-cache clear.
        clearLocalData(context)
        clearDataInterface.onSuccess()
    }

    /**
     * Clears Glide's disk cache in the background and its memory cache.
     */
    private fun clearLocalData(context: Context) {
        // Glide needs disk-cache clearing off the main thread, so it runs on the IO dispatcher.
        CoroutineScope(Dispatchers.IO).launch {
            Glide.get(context).clearDiskCache()
        }
        try {
            Glide.get(context).clearMemory()
        }catch (ex : Exception){}
    }
}
