package com.zoho.desk.conversation.pojo.resources

/** Stand-in: the bot resources the server answers: the label sets of each chat kind. */
class ZDResources {
    var deskGcBot: ZDGCBOT = ZDGCBOT()
    var deskZiaBot: ZDGCBOT = ZDGCBOT()
    var imtalk: ZDGCBOT = ZDGCBOT()
    var version: Int = 0
}
