package com.zoho.im.chat.network

/** Stand-in: the callers build their clients themselves; constructing it has no further effect. */
class ChatNetworkProvider
