/*
 * Reports whether a string has at least one character; whitespace counts, so " " gives true.
 */
package com.zoho.desk.conversation.util

internal object StringUtil2 {
    @JvmStatic
    fun isNotEmpty(value: String): Boolean {
        return value.length > 0
    }
}
