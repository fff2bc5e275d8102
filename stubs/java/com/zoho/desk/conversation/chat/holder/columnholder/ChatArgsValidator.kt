package com.zoho.desk.conversation.chat.holder.columnholder

/** Stand-in: checks that a holder got every argument it binds; names the missing one. */
object ChatArgsValidator {
    fun checkArguments(vararg namedValues: Any?) {
        var i = 0
        while (i + 1 < namedValues.size) {
            requireNotNull(namedValues[i]) { "${namedValues[i + 1]} is required" }
            i += 2
        }
    }
}
