package com.zoho.desk.conversation.chat.util

/** Stand-in: the place of a bubble in a group of messages of one sender. */
object ZDColorUtil {
    enum class BubbleType { TOP, MIDDLE, BOTTOM, FULL }
}
