/*
 * Turns a flow of paged chat messages into a flow of paged chat view models. It picks a view model
 * for each message, then decorates the list. InsertSeparatorsFlow hands each upstream PagingData
 * to a SeparatorCollector, which maps the messages by direction and type, chains five
 * insertSeparators passes and emits the result downstream. Two passes insert nothing and only set
 * flags on neighbouring items (isClickable, isTop, isBottom). The others insert submit-ticket
 * prompts, insert sync placeholders for index gaps, and take whatever ChatSpaceResolver returns.
 * Pass order matters, because each later pass also sees the items that earlier passes inserted.
 */
package com.zoho.desk.conversation.chat.view

import androidx.paging.PagingData
import androidx.paging.insertSeparators
import androidx.paging.map
import com.zoho.desk.conversation.chat.NewChatModel
import com.zoho.desk.conversation.pojo.Message
import com.zoho.desk.conversation.util.ZDResourceUtil
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONArray
import org.json.JSONObject

class InsertSeparatorsFlow(
    private val upstream: Flow<PagingData<Message>>,
    private val viewModel: ChatViewModel) : Flow<PagingData<NewChatModel>> {
    /**
     * Each collection of this flow collects upstream afresh, so every downstream collector gets
     * its own SeparatorCollector bound to the same view model.
     */
    override suspend fun collect(collector: FlowCollector<PagingData<NewChatModel>>) =
        upstream.collect(SeparatorCollector(collector, viewModel))

    private class SeparatorCollector(
        private val collector: FlowCollector<PagingData<NewChatModel>>,
        private val viewModel: ChatViewModel
    ) : FlowCollector<PagingData<Message>> {
        override suspend fun emit(value: PagingData<Message>) {
            // Map each message to its chat model, then decorate the list through the separator passes
            val incomingPagingData = value.map { message ->
                val direction = message.chat.direction
                when (direction) {
                    "in" -> {
                        when (message.chat.type) {
                            "ACTION", "INFO" -> {
                                if (message.chat.type == "ACTION"){
                                    NewChatModel.ActionMessage(message)
                                } else {
                                    NewChatModel.InfoMessage(message)
                                }
                            }
                            "ATTACHMENT" -> {
                                // typeObject must be a JSON object with a "type" string. A missing
                                // key or bad JSON throws here, and nothing in this method catches
                                // it.
                                val inAttachmentType = JSONObject(message.chat.typeObject).getString("type")
                                // Only image/ and video/ types get the media model, so "image/png"
                                // maps to InAttachmentMessage while "audio/mpeg" and
                                // "application/pdf" both map to InFileAttachmentMessage.
                                if (inAttachmentType.contains("audio/")) {
                                    NewChatModel.InFileAttachmentMessage(message)
                                } else if (inAttachmentType.contains("image/") || inAttachmentType.contains("video/")) {
                                    NewChatModel.InAttachmentMessage(message)
                                } else {
                                    NewChatModel.InFileAttachmentMessage(message)
                                }
                            }
                            else -> {
                                NewChatModel.InMessage(message)
                            }
                        }
                    }
                    "out" -> {
                        when (message.chat.type) {
                            "TEXT" -> {
                                // Becomes true only when meta holds a
                                // DESK_KB_ARTICLE_TRANSLATION_ID entry and the array has exactly
                                // one element. A single such entry gives
                                // TextSingleArticleOutMessage, while the same entry plus any other
                                // gives TextOutMessage.
                                var isMultipleArticles = false
                                // meta is a JSON array string, and an empty string skips parsing.
                                if (message.chat.meta.length > 0) {
                                    val meta = JSONArray(message.chat.meta)
                                    for (i in 0 until meta.length()) {
                                        val obj = meta.getJSONObject(i)
                                        if (obj.has("name") && obj.get("name") == "DESK_KB_ARTICLE_TRANSLATION_ID") {
                                            isMultipleArticles = meta.length() == 1
                                        }
                                    }
                                }
                                if (isMultipleArticles) {
                                    NewChatModel.TextSingleArticleOutMessage(message)
                                } else {
                                    NewChatModel.TextOutMessage(message)
                                }
                            }
                            "TICKET" -> {
                                NewChatModel.TextOutMessage(message)
                            }
                            "EXTERNAL_INFO","INFO" -> {
                                NewChatModel.InfoMessage(message)
                            }
                            "ACTION" -> {
                                NewChatModel.ActionMessage(message)
                            }
                            "ATTACHMENT" -> {
                                // Outbound attachments are split on image/ alone, so a video/ type
                                // lands in OutOtherAttachmentMessage.
                                if (!JSONObject(message.chat.typeObject).getString("type").contains("image/")) {
                                    NewChatModel.OutOtherAttachmentMessage(message)
                                } else {
                                    NewChatModel.OutAttachmentMessage(message)
                                }
                            }
                            else -> {
                                if (message.chat.meta.length > 0) {
                                    val meta = JSONArray(message.chat.meta)
                                    var isNonAnswered = false
                                    // The scan stops at the first BOT_REPLY_STATUS entry. Any JSON
                                    // error is swallowed and leaves isNonAnswered false, so the
                                    // message falls through to the layout checks.
                                    try {
                                        for (i in 0 until meta.length()) {
                                            if (meta.getJSONObject(i).get("name")
                                                    .toString() == "BOT_REPLY_STATUS"
                                            ) {
                                                isNonAnswered =
                                                    meta.getJSONObject(i).getString("value") == "NO_ANSWER"
                                                break
                                            }
                                        }
                                    } catch (e: Exception) {
                                    }
                                    if (isNonAnswered) {
                                        // Rewrites the message's own typeObject to a JSON object
                                        // whose "message" is the rendered NO_INFO_FOUND label,
                                        // before it is wrapped.
                                        message.chat.typeObject =
                                            "{\"message\":\"" + ZDResourceUtil.renderLabel(
                                                ZDResourceUtil.ZDResourceName.NO_INFO_FOUND
                                            ) + "\"}"
                                        // Returns from the map lambda for this message only,
                                        // skipping the layout checks.
                                        return@map  NewChatModel.SubmitTicketOutMessage(message)
                                    }
                                }
                                // Any media or card layout wins. One IMAGE layout among several
                                // TEXT layouts still gives OutCarouselMessage.
                                val layouts = message.layouts.filter { cLayout ->
                                    (cLayout.type == "IMAGE" ||
                                            cLayout.type == "VIDEO" ||
                                            cLayout.type == "AUDIO" ||
                                            cLayout.type == "CARD")
                                }
                                if (layouts.isNotEmpty()) {
                                    NewChatModel.OutCarouselMessage(message)
                                }
                                else if (message.layouts.size == 1 && (message.layouts[0].type == "TEXT" || message.layouts[0].type == "HTML")) {
                                    NewChatModel.LayoutOutMessage(message)
                                } else {
                                    NewChatModel.OutMessage(message)
                                }
                            }
                        }
                    }
                    else -> NewChatModel.OutMessage(message)
                }
            }.insertSeparators { before, after ->
                // Only the last item stays clickable
                return@insertSeparators when {
                    // Returns null for every pair, so this pass only sets flags. The last item
                    // (after is null) is clickable and every earlier item is not. Because the pass
                    // runs as pages load, showLoading may be called again whenever the end is
                    // re-evaluated and the last message is an inbound SUBMITTED one.
                    before != null || after != null -> {
                        if (after == null) {
                            val direction = before?.message?.chat?.direction
                            if (direction == "in") {
                                val status = before?.message?.chat?.status
                                if (status == "SUBMITTED") {
                                    viewModel.showLoading()
                                }
                            }
                            if (before == null) {
                                return@insertSeparators null
                            }
                            before.isClickable = true
                            null
                        } else {
                            if (before == null) {
                                return@insertSeparators null
                            }
                            before.isClickable = false
                            null
                        }
                    }
                    else -> null
                }
            }.insertSeparators { before, _ ->
                // A negative reaction is followed by a submit-ticket prompt
                when {
                    // Inserts a submit-ticket prompt right after any item whose meta has a
                    // REACTION entry valued "0", including the last item, where after is null.
                    before?.message!=null -> {
                        if (before.message.chat.meta.length > 0) {
                            val meta = JSONArray(before.message.chat.meta)
                            var isNonAnswered = false
                            // Only the first REACTION entry counts, and parse errors are
                            // swallowed, giving no prompt.
                            try {
                                for (i in 0 until meta.length()) {
                                    if (meta.getJSONObject(i).get("name").toString() == "REACTION") {
                                        isNonAnswered = meta.getJSONObject(i).getString("value") == "0"
                                        break
                                    }
                                }
                            } catch (e: Exception) {
                            }
                            if (isNonAnswered) {
                                // The prompt's message comes from
                                // ChatViewModel.createSubmitTicketMessage, built from the
                                // reacted-to message.
                                NewChatModel.SubmitTicketOutMessage(ChatViewModel.createSubmitTicketMessage(viewModel, before!!.message))
                            } else null
                        } else {
                            null
                        }
                    }
                    else -> {
                        null
                    }
                }
            }.insertSeparators { before, after ->
                // Group consecutive messages from the same actor
                when {
                    // Marks the group edges without inserting anything. The first item gets isTop
                    // and the last gets isBottom, and neighbours get these flags when their actor
                    // keys differ.
                    before != null || after != null -> {
                        if (after != null) {
                            if (before == null) {
                                after.isTop = true
                                null
                            } else {
                                val bActor = before.message.actor
                                val aActor = after.message.actor
                                val bActorExtraValue =
                                    if (bActor?.photoUrl?.isEmpty() == true) before.message.chat.direction else ""

                                // The key is id_name, plus the direction when the actor's photoUrl
                                // is empty. Actor 5 "A" with a photo gives "5_A" on both sides, so
                                // the two stay grouped. With an empty photoUrl, an in and an out
                                // message give "5_Ain" and "5_Aout" and split.
                                val bActorUnique = "${bActor?.id}_${bActor?.name}${bActorExtraValue}"
                                val aActorExtraValue =
                                    if (aActor?.photoUrl?.isEmpty() == true) after.message.chat.direction else ""
                                val aActorUnique =
                                    "${aActor?.id}_${aActor?.name}${aActorExtraValue}"
                                // An info or action item always starts a new group after it, but
                                // its own isBottom is left as it was.
                                if (before.message.chat.type == "EXTERNAL_INFO" || before.message.chat.type == "INFO" || before.message.chat.type == "ACTION") {
                                    after.isTop = true
                                    null
                                } else {
                                    if (after.message.chat.type != "EXTERNAL_INFO") {
                                        before.isBottom = bActorUnique != aActorUnique
                                        after.isTop = bActorUnique != aActorUnique
                                        null
                                    } else {
                                        before.isBottom = true
                                        null
                                    }
                                }
                            }
                        } else {
                            if (before == null) {
                                return@insertSeparators null
                            }
                            before.isBottom = true
                            null
                        }
                    }
                    else -> null
                }
            }.insertSeparators { before, after ->
                // Insert a sync placeholder where the message indices have a gap
                try {
                    // Only adjacent pairs whose chat.index values are both non-null and increasing
                    // by more than one get a placeholder.
                    val bIndex = before?.message?.chat?.index
                    val aIndex = after?.message?.chat?.index
                    return@insertSeparators when {
                        before == null || after == null || bIndex == null || aIndex == null -> {
                            null
                        }
                        bIndex >= aIndex -> {
                            null
                        }
                        bIndex == aIndex - 1 -> {
                            null
                        }
                        else -> {
                            // syncCount counts the missing indices: bIndex 3 and aIndex 7 give 3,
                            // for indices 4, 5 and 6.
                            NewChatModel.SyncMessage(after.message).also { it.syncCount = aIndex - bIndex - 1 }
                        }
                    }
                } catch (e: Exception) {
                }
                return@insertSeparators null
            }.insertSeparators { before, after -> ChatSpaceResolver(before, after).resolve() }
            // The passes are lazy Paging transforms, so they run as pages load rather than at this
            // emit.
            collector.emit(incomingPagingData)
        }
    }
}
