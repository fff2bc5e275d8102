package com.zoho.im.chat.pojo

import java.util.Hashtable

/** Stand-in: a page of a session's messages as the server answers it. */
class ZDGCConversation {
    var data: ArrayList<Hashtable<String, Any>> = ArrayList()
}
