/*
 * Works out, from the two newest messages of a chat session, whether the chat input is enabled and
 * which input mode (ENTER_INPUT or TAP_TO_CHAT) to show. observeLastMessage collects the
 * last-message flow on the IO dispatcher. For each list it first updates the shared inputState
 * LiveData and then emits an InputType. disableInput turns inputState off directly, and
 * observeDefaultBotInput picks a mode from the config alone without touching inputState. Every
 * write to inputState goes through postValue, because the collection runs off the main thread.
 */
package com.zoho.bm.usecases

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import com.zoho.desk.conversation.chat.database.NewChatDataStoreInterface
import com.zoho.desk.conversation.pojo.Message
import com.zoho.im.chat.InputType
import com.zoho.im.chat.InputType.ENTER_INPUT
import com.zoho.im.chat.InputType.TAP_TO_CHAT
import com.zoho.im.chat.database.SessionKeyValueDao
import com.zoho.im.chat.database.ZDGCSessionEntity
import com.zoho.im.chat.pojo.ZDConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import org.json.JSONObject

class ChatInputUseCase(
    val appId: String,
    localDataSource: SessionKeyValueDao,
    val newChatDataStore: NewChatDataStoreInterface
) {
    /**
     * Starts as true, so input is enabled until the first message list or a disableInput call says
     * otherwise.
     */
    var inputState = MutableLiveData<Boolean>(true)
    fun observeLastMessage(ZGdgcSession: ZDGCSessionEntity): LiveData<InputType> =
        liveData(Dispatchers.IO) {
            // collectLatest drops the handling of an older list when a newer one arrives, so only
            // the most recent list decides the emitted type.
            newChatDataStore.getLastMessage(ZGdgcSession.sessionId, appId).collectLatest { list ->
                val size = list.size
                // Element 0 is treated as the current message and element 1 as the one before it;
                // an empty list makes both null.
                val message = list.firstOrNull()
                val message2 = if (list.size > 1) list[1] else null
                // The typeObject string is parsed once here and the result is shared by both
                // decision methods.
                val jsonObject = message?.chat?.typeObject?.let { JSONObject(it) }
                // Availability is posted before the input type is emitted, for every list.
                updateInputAvailability(message, message2, jsonObject)
                val inputType = resolveInputType(message, message2, jsonObject)
                emit(inputType)
            }
        }

    private fun updateInputAvailability(
        message: Message?,
        previous: Message?,
        jsonObject: JSONObject?
    ) {
        // The first matching branch wins, and each branch returns. For example, two incoming
        // messages in a row post true and the checks below are skipped.
        when {
            previous?.chat?.direction == "in" && message?.chat?.direction == "in" -> {
                inputState.postValue(true)
                return
            }

            message?.actor?.service == "ZOHO_DESK" && message.actor?.type == "AGENT" -> {
                inputState.postValue(true)
                return
            }

            // isNullOrEmpty is also true when there is no previous message, so a single incoming
            // message enables input.
            message?.chat?.direction == "in" && previous?.chat?.message.isNullOrEmpty() -> {
                inputState.postValue(true)
                return
            }

            message?.chat?.direction == "in" && previous?.actor?.service == "ZOHO_DESK" && previous.actor?.type == "AGENT" -> {
                inputState.postValue(true)
                return
            }

            // Any other subtype leaves the current state untouched
            jsonObject?.has("subType") == true -> {
                if ("AGENT" == jsonObject.getString("subType") && "TRANSFER" == jsonObject.getString(
                        "type"
                    )
                ) {
                    inputState.postValue(true)
                }
                return
            }
        }
        // Reached only when no branch matched, including an empty list where message and
        // jsonObject are both null.
        inputState.postValue(false)
    }

    private fun resolveInputType(
        message: Message?,
        previous: Message?,
        jsonObject: JSONObject?
    ): InputType {
        val actor = message?.actor
        val previousActor = previous?.actor
        // An END_SESSION action is checked first, so it gives TAP_TO_CHAT even when the actor
        // rules below would have matched.
        return when {
            jsonObject?.has("action") == true && jsonObject.getString("action") == "END_SESSION" -> TAP_TO_CHAT
            (actor?.type == "END_USER" && actor.service == "IM_TALK" &&
                    previousActor?.type == "END_USER" && previousActor.service == "IM_TALK") ||

                    (actor?.type == "END_USER" && actor.service == "IM_TALK" &&
                            previousActor?.type == "AGENT" && previousActor.service == "ZOHO_DESK") ||

                    (jsonObject?.has("subType") == true && "AGENT" == jsonObject.getString("subType") &&
                            "TRANSFER" == jsonObject.getString("type")) ||

                    (actor?.type == "BOT" && actor.service == "DESK_ZIA_BOT") ||
                    (actor?.type == "AGENT" && actor.service == "ZOHO_DESK") ||
                    (actor?.type == "END_USER" && actor.service == "IM_TALK" &&
                            previousActor?.type == "BOT" && previousActor.service == "DESK_ZIA_BOT")
                -> ENTER_INPUT

            // These fallback rules compare actor types without checking the service, and they also
            // accept INFO and TICKET chat types.
            message?.chat?.type == "INFO" ||
                    (actor?.type == "END_USER" && previousActor?.type == "END_USER") ||
                    (actor?.type == "END_USER" && previousActor?.type == "AGENT") ||
                    message?.chat?.type == "TICKET" -> ENTER_INPUT

            else -> TAP_TO_CHAT
        }
    }

    /**
     * A later list from observeLastMessage can post true again and override this.
     */
    fun disableInput() {
        inputState.postValue(false)
    }

    fun observeDefaultBotInput(config: ZDConfig): LiveData<InputType> =
        liveData(Dispatchers.IO) {
            // Emits a single value and finishes.
            if (config.isDefaultBotPresent) {
                emit(TAP_TO_CHAT)
            } else {
                emit(ENTER_INPUT)
            }
        }
}
