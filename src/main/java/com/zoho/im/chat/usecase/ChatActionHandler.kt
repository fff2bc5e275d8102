/*
 * Applies user actions to a chat message's layout entries and writes the changed state back
 * through the injected data store. Both methods walk the pairs from message.combineLayout(),
 * reading each pair's first element for its type and content and changing the second element. A
 * button selection then stores message.chatLayouts as a whole, while a user input stores only the
 * edited entry and may also clear an error on the chat.
 */
package com.zoho.im.chat.usecase

import com.zoho.desk.conversation.chat.ZDChatAction
import com.zoho.desk.conversation.chat.database.NewChatDataStoreInterface
import com.zoho.desk.conversation.pojo.Message
import org.json.JSONObject

class ChatActionHandler(private val dataStore: NewChatDataStoreInterface) {

    fun updateButtonSelection(message: Message, chatAction: ZDChatAction.ButtonSelection) {
        // The new selection is the negation of the state carried by the action.
        val isSelected = !chatAction.selectedState
        val chatlayouts = message.chatLayouts
        val buttons = message.combineLayout()
        for (buttonPair in buttons) {
            when (buttonPair.first.type) {
                "AUDIO","EMOJI","IMAGE","VIDEO","BUTTON","CARD","URL_BUTTON"-> {
                    val actionJson = JSONObject(buttonPair.first.content)
                    // REPLY works like a radio group: the tapped button gets the new state and
                    // every other REPLY button of these types is cleared, so tapping B while A was
                    // selected leaves only B selected. Content without an "action" key makes
                    // getString throw.
                    if (actionJson.getString("action") == "REPLY") {
                        buttonPair.second.setSelected(buttonPair.second.id == chatAction.buttonId && isSelected)
                    } else if (actionJson.getString("action") == "SELECT") {
                        if (buttonPair.second.id == chatAction.buttonId) {
                           buttonPair.second.setSelected(isSelected)
                        }
                    }
                }
            }
        }
        dataStore.updateChatLayout(chatlayouts)
    }

    fun applyUserInput(message: Message, chatAction: ZDChatAction.UserInput) {
        val buttons = message.combineLayout()
        // Only the first INPUT entry receives the value; if there is none, the !! below throws
        // NullPointerException.
        val selectedButton = buttons.firstOrNull { it.first.type == "INPUT" }
        val button = selectedButton!!.second
        button.setValue(chatAction.value)
        dataStore.updateChatLayout(arrayListOf(button))
        // Entering input clears an ERROR status and its message on the chat, and the chat is
        // stored again without the error.
        if (message.chat.status == "ERROR") {
            message.chat.status = ""
            message.chat.message = ""
            dataStore.updateChat(message.chat)
        }
    }
}
