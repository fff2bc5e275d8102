package com.zoho.desk.conversation.pojo.resources

/** Stand-in: the time zones the server answers. */
class ZDTimeZone {
    var timezones: List<String> = emptyList()
}
