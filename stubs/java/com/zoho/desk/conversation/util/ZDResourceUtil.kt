package com.zoho.desk.conversation.util

import com.zoho.desk.conversation.database.ZDLabelEntity
import java.util.TimeZone

/**
 * Stand-in: the chat's texts. A label the server sent (setLablesList, keyed by the name in lower
 * case) wins over the built-in English text.
 */
object ZDResourceUtil {

    enum class ZDResourceName(val defaultText: String) {
        ACCEPTED_TYPE("Accepted types"),
        ASK_AGENT("Ask an agent"),
        CANCEL("Cancel"),
        CHAT_WITH_AGENT("Chat with an agent"),
        CHAT_WITH_US("Chat with us"),
        CLOSED_CONVERSATION("This conversation is closed"),
        DECIMAL_NUMBER_HINT("Enter a decimal number"),
        DELETE("Delete"),
        DONE("Done"),
        EMAIL_HINT("Enter your email"),
        EMAIL_LENGTH_VALIDATION("Email is too long"),
        EMAIL_VALIDATION("Enter a valid email"),
        END_CONVERSATION("End conversation"),
        FAILED_TO_LOAD("Failed to load"),
        IS_HELPFUL("Was this helpful?"),
        MESSAGE_FAILED("Message failed"),
        MESSAGE_FAILED_INFO("Tap to resend or delete"),
        MULTI_SELECTION("You can select more than one"),
        NO_INFO_FOUND("No information found"),
        NUMBER_HINT("Enter a number"),
        PIN_ADDRESS("Pin the address"),
        PREVIEW("Preview"),
        RESEND("Resend"),
        RESTART_CHAT("Restart chat"),
        RESULT_NOT_FOUND("No results found"),
        SEARCH_ADDRESS("Search address"),
        SEARCH_RESULT("Search results"),
        SELECT("Select"),
        SELECTED("Selected"),
        SELECT_TIME_ZONE("Select time zone"),
        SENDING("Sending..."),
        SESSION_EXPIRED("Session expired"),
        SHARE("Share"),
        SIZE_VALIDATION("File is too large"),
        SOMETHING_WENT_WRONG("Something went wrong"),
        SUBMIT("Submit"),
        SUBMIT_AS_TICKET("Submit as ticket"),
        SUBMIT_TICKET("Submit a ticket"),
        SUPPORTED_FORMAT("Supported formats"),
        SUPPORT_AGENT("Support agent"),
        TEXT_HINT("Type here"),
        TEXT_LENGTH_VALIDATION("Text is too long"),
        TEXT_PLACEHOLDER("Type a message"),
        THANKS_FOR_RATING("Thanks for rating"),
        TICKET_CREATED("Ticket created"),
        TIME_ZONE_NO_MATCH("No matching time zone"),
        UPLOAD_AUDIO("Upload audio"),
        UPLOAD_FILE("Upload file"),
        UPLOAD_IMAGE("Upload image"),
        UPLOAD_VIDEO("Upload video"),
        URL_LENGTH_VALIDATION("URL is too long"),
        URL_PLACEHOLDER("Enter a URL"),
        URL_VALIDATION("Enter a valid URL"),
        VIEW_ALL("View all"),
        YOU("You")
    }

    private val labels = HashMap<String, String>()

    /** The ids of the device's time zones, for the time zone picker. */
    val timeZoneList: List<String> by lazy { TimeZone.getAvailableIDs().toList() }

    fun setLablesList(list: List<ZDLabelEntity>) {
        labels.clear()
        list.forEach { label -> label.value?.let { labels[label.key.lowercase()] = it } }
    }

    /** The label; arguments fill its %s places, or follow it when it has none. */
    fun renderLabel(name: ZDResourceName, vararg args: String): String {
        val text = labels[name.name.lowercase()] ?: name.defaultText
        if (args.isEmpty()) return text
        return if (text.contains("%s")) String.format(text, *args) else text + " " + args.joinToString(", ")
    }
}
