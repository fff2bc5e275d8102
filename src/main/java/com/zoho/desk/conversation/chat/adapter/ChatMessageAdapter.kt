/*
 * Turns a paged list of chat models into RecyclerView rows, one row layout and holder class per
 * model subtype. getItemViewType picks an integer for each item: a small literal from 1 to 5 for
 * five types and a layout resource id for the rest. onCreateViewHolder turns that integer back
 * into an inflated layout and the matching holder. Both onBindViewHolder overloads then use the
 * holder's class to decide which model type to cast the item to. Adding a model type means
 * updating all four methods together, or a cast will fail at bind time.
 */
package com.zoho.desk.conversation.chat.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.RecyclerView
import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.chat.ChatDiffUtil
import com.zoho.desk.conversation.chat.NewChatModel
import com.zoho.desk.conversation.chat.holder.ActionMessageHolder
import com.zoho.desk.conversation.chat.holder.ArticleViewHolder
import com.zoho.desk.conversation.chat.holder.AssistanceMessageHolder
import com.zoho.desk.conversation.chat.holder.AttachmentHolder
import com.zoho.desk.conversation.chat.holder.AttachmentViewHolder
import com.zoho.desk.conversation.chat.holder.BottomSpaceViewHolder
import com.zoho.desk.conversation.chat.holder.CardPagerViewHolder
import com.zoho.desk.conversation.chat.holder.FileAttachmentViewHolder
import com.zoho.desk.conversation.chat.holder.ImagePreviewViewHolder
import com.zoho.desk.conversation.chat.holder.InfoViewHolder
import com.zoho.desk.conversation.chat.holder.LayoutCardHolder
import com.zoho.desk.conversation.chat.holder.LayoutHolder
import com.zoho.desk.conversation.chat.holder.LayoutMessageHolder
import com.zoho.desk.conversation.chat.holder.NewInViewHolder
import com.zoho.desk.conversation.chat.holder.SyncMessageHolder
import com.zoho.desk.conversation.chat.holder.TextMessageHolder
import com.zoho.desk.conversation.chat.holder.VideoViewHolder
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.gc.gc_base.Logger

/**
 * Most holders get actionListeners, so user actions inside a row go back to the caller through one
 * shared interface. ChatDiffUtil.diffCallback decides which items count as the same or changed
 * when PagingDataAdapter diffs new pages.
 */
class ChatMessageAdapter(private val actionListeners: ZDChatActionsInterface) :
    PagingDataAdapter<NewChatModel, RecyclerView.ViewHolder>(ChatDiffUtil.diffCallback) {

    var selectable = false

    /**
     * The integer returned here is the only link to onCreateViewHolder, so every value must have a
     * matching branch there. The literals 1 to 5 must also never equal a layout resource id, or
     * the wrong branch would be chosen.
     */
    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        // PagingDataAdapter.getItem returns null for placeholders that have not loaded yet. The
        // null is only logged; no branch below matches it, so it falls to the else case and gets
        // the generic item layout.
        item ?: Logger.checkAndLogMessage("getItemViewType/getItem returns null")
        // The first matching branch wins. If one model class extended another, moving these lines
        // would change which layout it gets. For example, an InfoMessage returns
        // R.layout.zd_chat_item_info, and onCreateViewHolder inflates that same layout as an
        // InfoViewHolder.
        return when {
            item is NewChatModel.OutMessage -> 1
            item is NewChatModel.LayoutOutMessage -> 5
            item is NewChatModel.OutCarouselMessage -> 3
            item is NewChatModel.InMessage  -> 2
            item is NewChatModel.InCardMessage  -> 4
            item is NewChatModel.InAudioAttachmentMessage -> R.layout.zd_chat_attachment_audio
            item is NewChatModel.InFileAttachmentMessage -> R.layout.zd_chat_attachment_files
            item is NewChatModel.InAttachmentMessage -> R.layout.zd_chat_attachment
            item is NewChatModel.ActionMessage -> R.layout.chat_action_message
            item is NewChatModel.InfoMessage -> R.layout.zd_chat_item_info
            item is NewChatModel.TextOutMessage -> R.layout.chat_text_out_message
            item is NewChatModel.OutAttachmentMessage -> R.layout.chat_attachment_out_message
            item is NewChatModel.OutOtherAttachmentMessage ->  R.layout.zd_chat_out_attachment_files
            item is NewChatModel.TextSingleArticleOutMessage -> R.layout.zd_chat_out_single_article
            item is NewChatModel.SyncMessage -> R.layout.zd_sync_view
            item is NewChatModel.SubmitTicketOutMessage -> R.layout.chat_submit_ticket_view
            item is NewChatModel.Space -> R.layout.zd_chat_item_bottom_space
            else -> R.layout.zd_chat_adapter_item
        }
    }

    /**
     * Full bind. The holder's class already fixes the model type, because onCreateViewHolder built
     * it from the view type of this same position. Each cast is therefore expected to match. A
     * null placeholder always ends up in FallbackViewHolder, which has no branch here, so it never
     * reaches a cast.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is LayoutMessageHolder -> {
                val massage = getItem(position) as NewChatModel.OutMessage
                holder.setMessageModel(massage)
            }
            is LayoutHolder -> {
                val massage = getItem(position) as NewChatModel.LayoutOutMessage
                holder.setMessageModel(massage)
            }
            is LayoutCardHolder -> {
                val massage = getItem(position) as NewChatModel.OutCarouselMessage
                holder.setMessageModel(massage)
            }
            is NewInViewHolder -> {
                val message = getItem(position) as NewChatModel.InMessage
                holder.bind(message)
            }
            is CardPagerViewHolder -> {
                val message = getItem(position) as NewChatModel.InCardMessage
                holder.bind(message)
            }
            is VideoViewHolder -> {
                val message = getItem(position) as NewChatModel.InAudioAttachmentMessage
                holder.bind(message)
            }
            is AttachmentHolder -> {
                val message = getItem(position) as NewChatModel.InFileAttachmentMessage
                holder.bind(message)
            }
            is AttachmentViewHolder -> {
                val message = getItem(position) as NewChatModel.InAttachmentMessage
                holder.bind(message)
            }
            is ActionMessageHolder -> {
                val message = getItem(position) as NewChatModel.ActionMessage
                holder.bind(message)
            }
            is InfoViewHolder -> {
                val message = getItem(position) as NewChatModel.InfoMessage
                holder.bindInfo(message)
            }
            is TextMessageHolder -> {
                val message = getItem(position) as NewChatModel.TextOutMessage
                holder.setMessageModel(message)
            }
            is ImagePreviewViewHolder -> {
                val message = getItem(position) as NewChatModel.OutAttachmentMessage
                holder.setMessageModel(message)
            }
            is FileAttachmentViewHolder -> {
                val message = getItem(position) as NewChatModel.OutOtherAttachmentMessage
                holder.setMessageModel(message)
            }
            is ArticleViewHolder -> {
                val message = getItem(position) as NewChatModel.TextSingleArticleOutMessage
                holder.setMessageModel(message)
            }
            is SyncMessageHolder -> {
                val message = getItem(position) as NewChatModel.SyncMessage
                holder.bind(message)
            }
            is AssistanceMessageHolder -> {
                val message = getItem(position) as NewChatModel.SubmitTicketOutMessage
                holder.setMessageModel(message)
            }
        }
    }

    /**
     * Partial bind. RecyclerView passes payloads when a change is reported with a payload, such as
     * from the diff result. This lets a holder update only the changed parts instead of redrawing
     * the whole row.
     */
    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // An empty list means no partial information. The base adapter then forwards to the
        // two-argument onBindViewHolder above, which does a full bind.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
        } else {
            // Holders with no branch here, such as the bottom-space and fallback holders, are left
            // as they are when payloads arrive.
            when (holder) {
                is LayoutMessageHolder -> {
                    val massage = getItem(position) as NewChatModel.OutMessage
                    holder.setMessageModel(payloads, massage)
                }
                is LayoutHolder -> {
                    val massage = getItem(position) as NewChatModel.LayoutOutMessage
                    holder.setMessageModel(payloads, massage)
                }
                is LayoutCardHolder -> {
                    val massage = getItem(position) as NewChatModel.OutCarouselMessage
                    holder.setMessageModel(payloads, massage)
                }
                is NewInViewHolder -> {
                    val message = getItem(position) as NewChatModel.InMessage
                    holder.bindWithPayloads(payloads, message)
                }
                is CardPagerViewHolder -> {
                    val message = getItem(position) as NewChatModel.InCardMessage
                    holder.bindWithPayloads(payloads, message)
                }
                is VideoViewHolder -> {
                    val message = getItem(position) as NewChatModel.InAudioAttachmentMessage
                    holder.bindWithPayloads(payloads, message)
                }
                is AttachmentHolder -> {
                    val message = getItem(position) as NewChatModel.InFileAttachmentMessage
                    holder.bindWithPayloads(payloads, message)
                }
                is AttachmentViewHolder -> {
                    val message = getItem(position) as NewChatModel.InAttachmentMessage
                    holder.bindWithPayloads(payloads, message)
                }
                is ActionMessageHolder -> {
                    // nothing to update for payload changes
                }
                is InfoViewHolder -> {
                    // nothing to update for payload changes
                }
                is TextMessageHolder -> {
                    val message = getItem(position) as NewChatModel.TextOutMessage
                    holder.setMessageModel(payloads, message)
                }
                is ImagePreviewViewHolder -> {
                    val message = getItem(position) as NewChatModel.OutAttachmentMessage
                    holder.setMessageModel(payloads, message)
                }
                is FileAttachmentViewHolder -> {
                    val message = getItem(position) as NewChatModel.OutOtherAttachmentMessage
                    holder.setMessageModel(payloads, message)
                }
                is ArticleViewHolder -> {
                    val message = getItem(position) as NewChatModel.TextSingleArticleOutMessage
                    holder.setMessageModel(payloads, message)
                }
                is SyncMessageHolder -> {
                    // The sync row ignores the payloads and rebinds the whole model, the same as
                    // in a full bind.
                    val message = getItem(position) as NewChatModel.SyncMessage
                    holder.bind(message)
                }
            }
        }
    }

    /**
     * Maps each view type from getItemViewType to a layout and a holder. For the five literal
     * types the layout differs from the number: type 1 inflates R.layout.chat_out_message into a
     * LayoutMessageHolder. For the other types the view type is itself the layout id that gets
     * inflated.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Taking the inflater from the parent's context means the RecyclerView's theme is applied
        // to the inflated rows.
        val inflater: LayoutInflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            1 -> {
                // The parent is passed so the row's layout params are resolved against the
                // RecyclerView. attachToRoot is false because RecyclerView adds the view itself,
                // and attaching it here would throw when RecyclerView tries to add it.
                val postView: View =
                    inflater.inflate(R.layout.chat_out_message, parent, false)
                LayoutMessageHolder(postView, actionListeners)
            }
            5 -> {
                val postView: View =
                    inflater.inflate(R.layout.chat_layout_text_out_message, parent, false)
                LayoutHolder(postView, actionListeners)
            }
            3 -> {
                val postView: View = inflater.inflate(R.layout.chat_carousel_out_message, parent, false)
                LayoutCardHolder(postView,actionListeners)
            }
            2 -> {
                val postView: View =
                    inflater.inflate(R.layout.chat_in_message, parent, false)
                NewInViewHolder(postView,actionListeners)
            }
            4 -> {
                val postView: View =
                    inflater.inflate(R.layout.in_card_message, parent, false)
                CardPagerViewHolder(postView,actionListeners)
            }
            R.layout.zd_chat_attachment -> {
                val postView: View =
                    inflater.inflate(R.layout.zd_chat_attachment, parent, false)
                AttachmentViewHolder(postView, actionListeners)
            }
            R.layout.zd_chat_attachment_audio -> {
                val postView: View =
                        inflater.inflate(R.layout.zd_chat_attachment_audio, parent, false)
                VideoViewHolder(postView, actionListeners)
            }
            R.layout.zd_chat_attachment_files -> {
                val postView: View =
                    inflater.inflate(R.layout.zd_chat_attachment_files, parent, false)
                AttachmentHolder(postView, actionListeners)
            }
            R.layout.chat_action_message -> {
                val postView: View =
                    inflater.inflate(R.layout.chat_action_message, parent, false)
                // Action and info rows are built without actionListeners, so they cannot report
                // user actions to the caller.
                ActionMessageHolder(postView)
            }
            R.layout.zd_chat_item_info -> {
                val postView: View =
                    inflater.inflate(R.layout.zd_chat_item_info, parent, false)
                InfoViewHolder(postView)
            }
            R.layout.chat_text_out_message -> {
                val postView: View =
                    inflater.inflate(R.layout.chat_text_out_message, parent, false)
                TextMessageHolder(postView, actionListeners)
            }
            R.layout.chat_attachment_out_message -> {
                val postView: View =
                    inflater.inflate(R.layout.chat_attachment_out_message, parent, false)
                ImagePreviewViewHolder(postView,actionListeners)
            }
            R.layout.zd_chat_out_attachment_files -> {
                val postView: View =
                    inflater.inflate(R.layout.zd_chat_out_attachment_files, parent, false)
                FileAttachmentViewHolder(postView, actionListeners)
            }
            R.layout.zd_chat_out_single_article -> {
                 val postView: View =
                    inflater.inflate(R.layout.zd_chat_out_single_article, parent, false)
                ArticleViewHolder(postView, actionListeners)
            }
            R.layout.zd_sync_view -> {
                val postView: View =
                    inflater.inflate(R.layout.zd_sync_view, parent, false)
                SyncMessageHolder(postView, actionListeners)
            }
            R.layout.chat_submit_ticket_view -> {
                val postView: View =
                    inflater.inflate(R.layout.chat_submit_ticket_view, parent, false)
                AssistanceMessageHolder(postView, actionListeners)
            }
            R.layout.zd_chat_item_bottom_space -> {
                // This holder has no branch in either onBindViewHolder, so the spacer only shows
                // its layout.
                val view: View = inflater.inflate(R.layout.zd_chat_item_bottom_space, parent, false)
                BottomSpaceViewHolder(view)
            }
            else -> {
                // Reached for null placeholders and for any model type getItemViewType does not
                // list. The generic layout is shown with no binding.
                val postView: View =
                    inflater.inflate(R.layout.zd_chat_adapter_item, parent, false)
                FallbackViewHolder(postView)
            }
        }
    }

    // Holder for items without a dedicated layout
    class FallbackViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
