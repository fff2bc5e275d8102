package com.zoho.im.chat.util

/** Stand-in: what became of the chat session. */
enum class ZDGCSessionInfo { SESSION_EXPIRED }
