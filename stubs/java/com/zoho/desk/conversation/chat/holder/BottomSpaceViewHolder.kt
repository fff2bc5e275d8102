package com.zoho.desk.conversation.chat.holder

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Stand-in: the empty space row at the end of the chat list. */
class BottomSpaceViewHolder(view: View) : RecyclerView.ViewHolder(view)
