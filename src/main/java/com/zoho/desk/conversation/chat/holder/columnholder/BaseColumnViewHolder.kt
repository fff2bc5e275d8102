/*
 * Declares an abstract RecyclerView view holder with no members of its own.
 */
package com.zoho.desk.conversation.chat.holder.columnholder

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class BaseColumnViewHolder(view: View) : RecyclerView.ViewHolder(view)
