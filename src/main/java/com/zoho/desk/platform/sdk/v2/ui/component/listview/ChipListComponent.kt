/*
 * Renders a list as chips inside a Material ChipGroup and keeps those chips in step with the list
 * data by hand. renderContent rebuilds the group, swaps in a fresh list-data observer, then
 * creates a ChipGroupBinder over the group and zpListView. Each ListChangeEvent edits the group's
 * child views and the binder's viewHolders list together, so index i in both refers to the same
 * chip. Events that arrive while chipAdapter is still null are dropped by the ?.let guards.
 */
package com.zoho.desk.platform.sdk.v2.ui.component.listview

import androidx.core.view.get
import com.google.android.material.chip.ChipGroup
import com.zoho.desk.platform.sdk.ui.classic.createLayoutParams
import com.zoho.desk.platform.sdk.ui.classic.screens.findEditText
import com.zoho.desk.platform.sdk.ui.util.showKeyboard
import com.zoho.desk.platform.sdk.util.ListChangeEvent
import com.zoho.desk.platform.sdk.v2.ui.component.listview.adapter.ChipGroupBinder
import com.zoho.desk.platform.sdk.v2.ui.component.util.createListViewDataObserver
import com.zoho.desk.platform.sdk.v2.ui.component.util.ViewGenerationData

internal class ChipListComponent(viewGenerationData: ViewGenerationData) : ListComponentView(viewGenerationData) {

    private var chipGroup: ChipGroup? = null
    private var chipAdapter: ChipGroupBinder? = null

    override fun renderContent() {
        removeAllViews()
        chipGroup = ChipGroup(context).apply {
            // The id is a hash of the item key, so it stays the same across re-renders of the same
            // item.
            id = "${item.key}Z_PLATFORM_CHIP_GROUP".hashCode()
            setChipSpacing(0)
            // Only editable text styles get the click handler, which opens the keyboard on the
            // edit text found by findEditText.
            if (item.style.textStyle.isEditable) {
                setOnClickListener {
                    findEditText()?.showKeyboard()
                }
            }
            layoutParams = createLayoutParams(this, item.itemSizeAttribute, this)
            this@ChipListComponent.addView(this)
        }
        listViewData?.let { listViewData ->
            onAttachStateChangeListener?.let {
                it.onViewDetachedFromWindow(this)
                this.removeOnAttachStateChangeListener(it)
            }
            onAttachStateChangeListener = createListViewDataObserver(
                componentListener.lifecycleScope,
                listViewData
            ) { event: ListChangeEvent ->
                when (event) {
                    is ListChangeEvent.DeleteEvent -> chipAdapter?.let { adapter ->
                        // Removed from the end of the range so that the lower indices stay valid
                        for (position in event.position + event.count - 1 downTo event.position) {
                            // Positions at or beyond itemCount are skipped. For example, position
                            // 2 with count 3 removes index 4, then 3, then 2.
                            if (position < adapter.itemCount) {
                                adapter.chipGroup.removeViewAt(position)
                                adapter.viewHolders.removeAt(position)
                            }
                        }
                    }
                    is ListChangeEvent.InsertEvent -> chipAdapter?.let { adapter ->
                        val start = event.position
                        // Start may equal itemCount, which appends. With itemCount 3, an insert at
                        // 1 of count 2 raises itemCount to 5 and builds holders at 1 and 2.
                        if (start >= 0 && start <= adapter.itemCount) {
                            adapter.itemCount += event.count
                            for (position in start until start + event.count) {
                                val viewHolder = adapter.createItemView(position)
                                // The holder is put into viewHolders at its position before
                                // prepareItem binds it.
                                adapter.viewHolders.add(position, viewHolder)
                                adapter.prepareItem(viewHolder, position)
                            }
                        }
                    }
                    // A refresh hands the whole rebuild to the binder's populate.
                    ListChangeEvent.ListRefreshEvent -> chipAdapter?.populate()
                    is ListChangeEvent.ItemMoved -> chipAdapter?.let { adapter ->
                        val view = adapter.chipGroup[event.fromPosition]
                        adapter.chipGroup.removeView(view)
                        adapter.chipGroup.addView(view, event.toPosition)
                        // viewHolders is reordered exactly like the child views, so both lists
                        // keep the same order.
                        adapter.viewHolders.add(event.toPosition, adapter.viewHolders.removeAt(event.fromPosition))
                    }
                    is ListChangeEvent.ItemsChanged -> chipAdapter?.let { adapter ->
                        for (position in event.position until event.position + event.count) {
                            // Changed items are rebound in place on their existing holders; no
                            // views are added or removed.
                            adapter.prepareItem(adapter.viewHolders[position], position)
                        }
                    }
                }
            }
        }
        zpListView?.let {
            // chipGroup was assigned earlier in this call, so the non-null assertion holds. No
            // binder is created when zpListView is null.
            chipAdapter = ChipGroupBinder(chipGroup!!, it, viewGenerationData)
        }
    }
}
