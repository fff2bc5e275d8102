package com.zoho.desk.conversation.chat.util

import android.view.View
import com.zoho.desk.conversation.chat.NewChatModel

/** The helpers of this file, called as BubbleUtil.fn(). */
internal object BubbleUtil {
/*
 * Picks the bubble type from the message's position in its group and passes it on with the view
 */
internal fun applyBubbleBackground(messageModel: NewChatModel, view: View, color: Int) {
    val chat = messageModel.message.chat
    // A message that is both top and bottom stands alone (FULL); one with neither flag sits
    // mid-group. These four cases cover every flag combination.
    val bubbleType: ZDColorUtil.BubbleType = when {
        !messageModel.isTop && !messageModel.isBottom -> ZDColorUtil.BubbleType.MIDDLE
        messageModel.isTop && messageModel.isBottom -> ZDColorUtil.BubbleType.FULL
        messageModel.isTop -> ZDColorUtil.BubbleType.TOP
        messageModel.isBottom -> ZDColorUtil.BubbleType.BOTTOM
        else -> return
    }

    BubbleDrawables.animateBubbleCorners(
        color, view, bubbleType, chat.direction
    )
}
}
