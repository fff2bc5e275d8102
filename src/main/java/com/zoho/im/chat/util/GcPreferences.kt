/*
 * Holds the private preferences file used by the chat and can empty it.
 */
package com.zoho.im.chat.util

import android.content.Context
import android.content.SharedPreferences

internal class GcPreferences(context: Context) {
    val preferences: SharedPreferences

    init {
        preferences = context.getSharedPreferences("ZohoGCPreferences", Context.MODE_PRIVATE)
    }


    fun clear(){
        val editor = preferences.edit()
        editor.clear()
        // apply writes asynchronously, so clear returns before the file is rewritten.
        editor.apply()
    }
}
