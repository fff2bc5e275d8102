package com.zoho.im.chat

/** Stand-in: what the chat's input area offers: nothing yet, the text box, or tap-to-chat. */
enum class InputType { NOTHING, ENTER_INPUT, TAP_TO_CHAT }
