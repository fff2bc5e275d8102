package com.zoho.desk.conversation.util

import android.view.animation.DecelerateInterpolator

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

import com.zoho.desk.conversation.chat.holder.NewInViewHolder

class NewMessageItemAnimator : DefaultItemAnimator() {
    companion object{
        /**
         * The item starts 50dp to the left and 250dp lower, then slides back over 300 ms while
         * fading to full alpha. The caller must set alpha to 0 first.
         */
        fun animateEntrance(holder: RecyclerView.ViewHolder) {
            val view = holder.itemView
            val context = view.context

            // Set initial state
            view.translationX = -ZDColorUtil.convertDpToPx(50f,context)
            view.translationY = ZDColorUtil.convertDpToPx(250f,context)

            // Start animation
            holder.itemView.animate()
                .translationX(0f)
                .translationY(0f)
                .alpha(1f)
                .setInterpolator(DecelerateInterpolator())
                .setDuration(300)
                .start()
        }

    }


    override fun animateAdd(holder: RecyclerView.ViewHolder?): Boolean {
        // The custom entrance runs only for incoming holders whose chat status is "SUBMITTED".
        // Every other add uses the default animation.
        return if (holder  is NewInViewHolder && holder.messageModel.message.chat.status== "SUBMITTED") {
                holder.itemView.alpha = 0f
                holder.itemView.clearAnimation()
                // Posting defers the animation until the view's message queue runs it, after the
                // current layout pass. Its end reports the add as finished, so the list can recycle
                // the holder again.
                holder.itemView.post {
                    dispatchAddStarting(holder)
                    holder.itemView.animate().withEndAction { dispatchAddFinished(holder) }
                    animateEntrance(holder)
                }
                true
        }else{
            super.animateAdd(holder)
        }

    }
}
