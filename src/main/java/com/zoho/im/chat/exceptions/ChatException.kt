/*
 * Exception that carries a message plus an integer statusCode that callers can read.
 */
package com.zoho.im.chat.exceptions

class ChatException(message: String?, errorCode: String, val statusCode: Int): Exception(message)
