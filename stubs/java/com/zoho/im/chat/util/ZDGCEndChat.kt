package com.zoho.im.chat.util

/** Stand-in: how a chat ends: ended, restarted, deleted, or not at all. */
enum class ZDGCEndChat { DEFAULT, END, RESTART, DELETE }
