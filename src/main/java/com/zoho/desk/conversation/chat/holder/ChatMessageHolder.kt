/*
 * Binds the parts every chat message row shares: the sender name, the avatar, the time and an
 * error label. Subclasses fill in the message body through bindContent and updateLayouts. A full
 * bind stores the model, narrows its clickable flag, then binds sender and avatar, then the error
 * state, then the content. The payload bind narrows the flag further using the skip state and
 * refreshes layouts instead of content. Every bind method and the error click handler read the
 * stored messageModel, so a set call must come first.
 */
package com.zoho.desk.conversation.chat.holder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.chat.NewChatModel
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.desk.conversation.chat.util.ZDSkipUtil
import com.zoho.desk.conversation.chat.util.ZDUtil
import com.zoho.desk.conversation.util.ZDDateUtil
import com.zoho.desk.conversation.util.ZDUIUtil
import com.zoho.gc.gc_base.ZDThemeUtil
import com.zoho.gc.gc_base.ZDThemeUtil.ZDColorEnum
import com.zoho.gc.gc_base.ZInternalUtil

/**
 * Subclasses supply the body binding. actionListener is passed on to the bottom sheet that opens
 * from the error label.
 */
abstract class ChatMessageHolder(
    view: View,
    val actionListener: ZDChatActionsInterface
) : ErrorMessageHolder(view) {

    /**
     * Looked up once per holder, so the item layout must contain these ids for construction to
     * succeed.
     */
    val senderNameView: TextView = itemView.findViewById(R.id.sender_name)
    protected val dateView: TextView = itemView.findViewById(R.id.date)
    val actorPictureView: ImageView = itemView.findViewById(R.id.actor_picture)

    /**
     * Renamed on the JVM so this property's getter does not clash with the open getContainer()
     * function below.
     */
    @get:JvmName("containerView")
    protected val container: ViewGroup = itemView.findViewById(R.id.container)
    /**
     * The setter is renamed so it does not clash with setMessageModel(NewChatModel) on the JVM.
     * Reading the property before any set call throws, because it is lateinit.
     */
    @set:JvmName("assignMessageModel")
    lateinit var messageModel: NewChatModel

    fun setMessageModel(messageModel: NewChatModel) {
        this.messageModel = messageModel
        val message = messageModel.message.chat

        // Written back onto the model, so the error state and subclass binds see the narrowed
        // value. For example, isClickable true with isBottom false gives false.
        messageModel.isClickable =
            messageModel.isClickable && messageModel.isBottom

        // bindErrorState must run after the narrowing above, because its second branch depends on
        // isClickable.
        bindSenderAndAvatar()
        bindErrorState()
        bindContent()
    }

    /**
     * Rebinds without bindContent. updateLayouts refreshes the layout-driven parts before the
     * sender and error state are bound again.
     */
    fun setMessageModel(
        payloads: MutableList<Any>,
        messageModel: NewChatModel
    ) {
        this.messageModel = messageModel
        val message = messageModel.message.chat

        // Unlike the full bind, this also stops a skipped message from being clickable.
        messageModel.isClickable =
            messageModel.isClickable &&
                    messageModel.isBottom &&
                    !ZDSkipUtil.isSkipped(messageModel)

        updateLayouts()
        bindSenderAndAvatar()
        bindErrorState()
    }

    abstract fun bindContent()
    /**
     * The bottom sheet opened by onErrorClick uses this view, and subclasses may return a
     * different one.
     */
    open fun getContainer(): ViewGroup =
        container

    fun bindSenderAndAvatar() {
        val message = messageModel.message
        val chat = message.chat

        // A null actor or an empty name makes the check false, so the name only shows on the isTop
        // row when a name exists.
        senderNameView.visibility =
            if (messageModel.isTop &&
                message.actor?.name?.isNotEmpty() == true
            ) View.VISIBLE else View.GONE

        senderNameView.text = message.actor?.name ?: ""
        senderNameView.setTextColor(ZDThemeUtil.getColor(ZDColorEnum.TEXT_COLOR_SECONDARY))

        actorPictureView.visibility =
            if (messageModel.isTop || ZDSkipUtil.isSkipped(messageModel))
                View.VISIBLE else View.GONE

        // The text avatar placeholder is built only for a non-empty name; otherwise there is no
        // placeholder.
        val options =
            RequestOptions()
                .placeholder(
                    if ((message.actor?.name ?: "").isNotEmpty())
                        ZDUtil.getTextAvatar(itemView, message.actor?.name ?: "")
                    else null
                )
                .transform(CircleCrop())

        val photoUrl = message.actor?.photoUrl ?: ""

        if (photoUrl != null) {
            // Chooses the avatar in priority order: the photo URL, then a bundled drawable picked
            // by the service type mapped from chat.appId, then a text avatar built from the name.
            when {
                photoUrl.isNotEmpty() -> {
                    Glide.with(actorPictureView)
                        .load(photoUrl)
                        .apply(options)
                        .circleCrop()
                        .into(actorPictureView)
                }

                // If appId is not a key in serviceMap, the lookup gives null, so neither service
                // branch matches and the else branch runs.
                ZInternalUtil.serviceMap[chat.appId] ==
                        ZInternalUtil.ZDServiceType.ZIA -> {
                    actorPictureView.setImageResource(R.drawable.zd_zia_bot)
                }

                ZInternalUtil.serviceMap[chat.appId] ==
                        ZInternalUtil.ZDServiceType.GC -> {
                    actorPictureView.setImageResource(R.drawable.zd_gc_bot)
                }

                else -> {
                    Glide.with(actorPictureView)
                        .load(
                            if ((message.actor?.name ?: "").isNotEmpty())
                                ZDUtil.getTextAvatar(
                                    itemView,
                                    message.actor?.name ?: ""
                                )
                            else null
                        )
                        .circleCrop()
                        .into(actorPictureView)
                }
            }
        }

        // Subclasses may change this visibility again later in their own bind.
        dateView.visibility =
            if (messageModel.isBottom || ZDSkipUtil.isSkipped(messageModel))
                View.VISIBLE else View.GONE

        // Messages with an empty messageId get no time text. Otherwise a 12-hour time such as
        // "02:05 PM" is shown.
        dateView.text =
            if (chat.messageId.isNotEmpty()) {
                ZDDateUtil.convertMillisToString(
                    chat.createdTime,
                    "hh:mm a"
                )
            } else ""

        dateView.setTextColor(
            ZDThemeUtil.getColor(ZDColorEnum.TEXT_COLOR_SECONDARY)
        )
    }

    abstract fun updateLayouts()
    fun bindErrorState() {
        val message = messageModel.message.chat
        // The status must equal "ERROR" exactly. A skipped message gets a tappable label, a
        // clickable one gets a plain label, and every other message hides the label.
        if (message.status == "ERROR" && ZDSkipUtil.isSkipped(messageModel)) {
            // Captured here so the click handler can inflate the bottom sheet later.
            val inflater = LayoutInflater.from(itemView.context)
            errorMessage?.apply {
                visibility = View.VISIBLE
                text = message.message
                setOnClickListener {
                    onErrorClick(
                        this@ChatMessageHolder,
                        inflater,
                        it
                    )
                }
                setTextColor(ZDThemeUtil.getColor(ZDColorEnum.ERROR_COLOR))
            }
        } else if (message.status == "ERROR" && messageModel.isClickable) {
            errorMessage?.apply {
                visibility = View.VISIBLE
                text = message.message
                setTextColor(ZDThemeUtil.getColor(ZDColorEnum.ERROR_COLOR))
            }
        } else {
            errorMessage?.visibility = View.GONE
        }
    }

    companion object {
        /**
         * Opens the bottom sheet for the message this holder has bound at the moment of the tap,
         * placed against the holder's container.
         */
        fun onErrorClick(
            holder: ChatMessageHolder,
            inflater: LayoutInflater,
            root: View
        ) {
            ZDUIUtil.openBottomSheet(
                holder.messageModel,
                inflater,
                holder.getContainer(),
                true,
                holder.actionListener
            )
        }
    }
}
