/*
 * Fills a ChipGroup with one vertical LinearLayout container per item of a ZPListView. Each
 * container is wrapped in a ChipItemViewHolder, and the list view is asked to prepare that item's
 * data. If the group is already attached to a window, construction populates at once. Otherwise a
 * ChipGroupAttachListener defers population until the group attaches. populate rebuilds everything
 * from scratch, so after it runs, child i, viewHolders[i] and list position i all line up.
 */
package com.zoho.desk.platform.sdk.v2.ui.component.listview.adapter

import android.view.Gravity
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import com.google.android.material.chip.ChipGroup
import com.zoho.desk.platform.binder.core.ZPListItemDataSource
import com.zoho.desk.platform.binder.core.ZPListView
import com.zoho.desk.platform.binder.core.ZPRender
import com.zoho.desk.platform.binder.core.ZPUIInstance
import com.zoho.desk.platform.sdk.v2.ui.component.listview.adapter.viewholder.ChipItemDataCallback
import com.zoho.desk.platform.sdk.v2.ui.component.listview.adapter.viewholder.ChipItemViewHolder
import com.zoho.desk.platform.sdk.v2.ui.component.util.ViewGenerationData

class ChipGroupBinder(
    val chipGroup: ChipGroup,
    private val listView: ZPListView,
    private val viewGenerationData: ViewGenerationData
) {

    /**
     * Indexed by item position. populate adds a holder and reads it back by the same index, so the
     * list must be empty when a rebuild starts.
     */
    val viewHolders = ArrayList<ChipItemViewHolder>()
    /**
     * Snapshot of the list view's count from the last populate. It does not follow later changes
     * until populate runs again.
     */
    var itemCount = 0

    init {
        if (ViewCompat.isAttachedToWindow(chipGroup)) {
            populate()
        } else {
            chipGroup.addOnAttachStateChangeListener(
                ChipGroupAttachListener(
                    chipGroup,
                    this
                )
            )
        }
    }

    fun populate() {
        // Emptying views and holders first keeps indices aligned with positions. Without it, a
        // second populate would append duplicates after the old chips.
        chipGroup.removeAllViews()
        viewHolders.clear()
        itemCount = listView.getItemCount()
        for (index in 0 until itemCount) {
            viewHolders.add(createItemView(index))
            // Data is prepared only after the container has been added to the group and the holder
            // stored, so the callback can reach both.
            prepareItem(viewHolders[index], index)
        }
    }

    fun prepareItem(holder: ChipItemViewHolder, position: Int) {
        // The holder's position is passed both as the data source position and to the callback,
        // which ties the prepared data back to this one holder.
        holder.listView.prepareListViewData(
            ZPListItemDataSource(
                position,
                holder.viewGenerationData,
                payload = ChipItemDataCallback(holder, position)
            )
        )
    }

    fun createItemView(position: Int): ChipItemViewHolder {
        val container =
            LinearLayout(chipGroup.context).apply {
                orientation = LinearLayout.VERTICAL
                val layoutParams =
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                layoutParams.gravity = Gravity.NO_GRAVITY
                setLayoutParams(layoutParams)
            }
        // During populate the group has just been emptied, so childCount equals position and the
        // container is appended. The indexed insert applies only when a position that already has
        // a child is created again.
        if (position in 0 until chipGroup.childCount) {
            chipGroup.addView(container, position)
        } else {
            chipGroup.addView(container)
        }
        // Any render result other than Render leaves patternKey null for the holder.
        val patternKey =
            when (val render = listView.render(ZPUIInstance.List(position))) {
                is ZPRender.Render -> render.patternKey
                else -> null
            }
        return ChipItemViewHolder(container, listView, viewGenerationData, patternKey)
    }

}
