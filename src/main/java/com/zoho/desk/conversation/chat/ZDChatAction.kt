/*
 * Represents the chat actions a user or the chat UI can raise as one closed set of data classes,
 * each tied to a session and a message. Every variant takes sessionId and messageId, overrides the
 * base properties with them and passes the same two values to the base constructor, then adds its
 * own payload fields. Because the base is sealed, a when over ZDChatAction can be exhaustive
 * without an else branch.
 */
package com.zoho.desk.conversation.chat

import com.zoho.desk.conversation.pojo.Message

/**
 * Both properties are open so that each variant can override them. Reads through a ZDChatAction
 * reference dispatch to the variant's override, which keeps its own backing field apart from the
 * one set by this constructor.
 */
sealed class ZDChatAction (
    open var sessionId: String,
    open var messageId: String
) {
    /**
     * Like every variant, this is a data class whose equals and hashCode cover all of its
     * constructor properties, sessionId and messageId included. Since these are var, reassigning
     * one after the instance is stored in a hash-based set or map can make it unfindable there.
     */
    data class ButtonSelection(
        override var sessionId: String,
        override var messageId: String,
        var buttonId: String,
        var selectedState: Boolean
    ) : ZDChatAction(sessionId, messageId)

    data class UserInput(
        override var sessionId: String,
        override var messageId: String,
        var buttonId: String,
        var value: String
    ) : ZDChatAction(sessionId, messageId)

    data class TransferChat(
        override var sessionId: String,
        override var messageId: String
    ) : ZDChatAction(sessionId, messageId)

    data class SkipMessage(
        override var sessionId: String,
        override var messageId: String
    ) : ZDChatAction(sessionId, messageId)

    data class SyncMessage(
        override var sessionId: String,
        override var messageId: String,
        var from: Long
    ) : ZDChatAction(sessionId, messageId)

    data class RateArticle(
        override var sessionId: String,
        override var messageId: String,
        var rating: String
    ) : ZDChatAction(sessionId, messageId)

    data class DeleteFailedMessage(
        override var sessionId: String,
        override var messageId: String
    ) : ZDChatAction(sessionId, messageId)

    data class SubmitAction(
        override var sessionId: String,
        override var messageId: String
    ) : ZDChatAction(sessionId, messageId)

    data class ReSubmitAction(
        override var sessionId: String,
        override var messageId: String
    ) : ZDChatAction(sessionId, messageId)

    /**
     * acceptedType is a val, unlike the same field on OnFileUpload, so copy is the only way to get
     * an instance with a different value.
     */
    data class UploadFile(
        override var sessionId: String,
        override var messageId: String,
        val acceptedType: String
    ) : ZDChatAction(sessionId, messageId)

    data class StopUpload(
        override var sessionId: String,
        override var messageId: String
    ) : ZDChatAction(sessionId, messageId)

    data class OpenKB(
        override var sessionId: String,
        override var messageId: String
    ) : ZDChatAction(sessionId, messageId)

    data class OpenKbWithUrl(
        override var sessionId: String,
        override var messageId: String,
        var source: String
    ) : ZDChatAction(sessionId, messageId)

    data class MoreAssistance(
        override var sessionId: String,
        override var messageId: String,
        var subject: String
    ) : ZDChatAction(sessionId, messageId)

    data class OnSeekBarProgress(
        override var sessionId: String,
        override var messageId: String,
        var layoutId: String,
        var value: String
    ) : ZDChatAction(sessionId, messageId)

    data class OnFileUpload(
        override var sessionId: String,
        override var messageId: String,
        var layoutId: String,
        var value: String,
        var acceptedType: String,
    ) : ZDChatAction(sessionId, messageId)

    data class OnTextChanged(
        override var sessionId: String,
        override var messageId: String,
        var layoutId: String,
        var value: String
    ) : ZDChatAction(sessionId, messageId)

    data class OpenDetailView(
        override var sessionId: String,
        override var messageId: String,
        var type: String,
        var position: Int,
        var isClickable: Boolean
    ) : ZDChatAction(sessionId, messageId)

    /**
     * Has the same fields as ButtonSelection but is a separate class, so instances of the two are
     * never equal even with identical values, and each needs its own branch in a when.
     */
    data class OnDoubleTap(
        override var sessionId: String,
        override var messageId: String,
        var buttonId: String,
        var selectedState: Boolean
    ) : ZDChatAction(sessionId, messageId)

    /**
     * Equality of this variant also depends on how Message implements equals, since the message is
     * a constructor property.
     */
    data class ReInit(
        override var sessionId: String,
        override var messageId: String,
        var message: Message
    ) : ZDChatAction(sessionId, messageId)
    data class SubmitZiaMessage(
        override var sessionId: String,
        override var messageId: String,
        var message: Message,
        var value: String
    ) : ZDChatAction(sessionId, messageId)

    data class CustomFlowSelection(
        override var sessionId: String,
        override var messageId: String,
        var flowId : String,
        var selectedState: Boolean
    ) : ZDChatAction(sessionId, messageId)

    /**
     * Shares flowId with CustomFlowSelection but adds orgId and domain, and a when matches the two
     * as distinct cases.
     */
    data class CustomFlowSubmit(
        override var sessionId: String,
        override var messageId: String,
        var flowId : String,
        var orgId : String,
        var domain: String
    ) : ZDChatAction(sessionId, messageId)
}
