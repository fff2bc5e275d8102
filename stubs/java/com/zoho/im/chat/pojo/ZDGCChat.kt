package com.zoho.im.chat.pojo

/** Stand-in: the answer to a skipped message: the id of the message skipped. */
class ZDGCChat {
    var id: String = ""
}
