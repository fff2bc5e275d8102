/*
 * Renders a list as a RecyclerView whose layout comes from the item's list and scroll styles,
 * backed by a PatternListAdapter over zpListView. Each renderContent call replaces the
 * RecyclerView and the adapter, then re-registers the list-data observer. Each ListChangeEvent
 * maps one-for-one onto the matching RecyclerView adapter notification, so rows are rebound
 * through the adapter rather than edited by hand.
 */
package com.zoho.desk.platform.sdk.v2.ui.component.listview

import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.zoho.desk.platform.sdk.ui.classic.applySizeAttribute
import com.zoho.desk.platform.sdk.ui.util.orFalse
import com.zoho.desk.platform.sdk.util.ListChangeEvent
import com.zoho.desk.platform.sdk.v2.ui.component.listview.adapter.PatternListAdapter
import com.zoho.desk.platform.sdk.v2.ui.component.util.createListViewDataObserver
import com.zoho.desk.platform.sdk.v2.ui.component.util.ViewGenerationData

internal class RecyclerListComponent(viewGenerationData: ViewGenerationData) : ListComponentView(viewGenerationData) {

    private var recyclerView: RecyclerView? = null
    private var recyclerAdapter: PatternListAdapter? = null

    override fun renderContent() {
        removeAllViews()
        recyclerView = RecyclerView(context).apply {
            id = "${item.key}Z_PLATFORM_RECYCLER_VIEW".hashCode()
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // orFalse turns a missing scroll style or flag into false, so such lists neither
            // scroll nor take part in nested scrolling.
            isScrollContainer = item.style?.scrollStyle?.isScrollEnabled.orFalse()
            isNestedScrollingEnabled = item.style?.scrollStyle?.isScrollEnabled.orFalse()
            applySizeAttribute(this, item.itemSizeAttribute)
            // This chooses the layout manager, and adds the overlap decoration when the layout
            // type is overlap.
            applyListLayout(item.style.listStyle, item.style.scrollStyle)
            this@RecyclerListComponent.addView(this)
        }
        zpListView?.let {
            // The copied listener replaces proceedDoPerform, so actions raised by rows are sent to
            // this list's zpListView.doPerform.
            recyclerAdapter = PatternListAdapter(
                item.key,
                it,
                item.itemsList,
                componentListener.copy(
                    proceedDoPerform = { actionData ->
                        it.doPerform(actionData.action)
                    }
                )
            )
        }
        // When zpListView is null, no adapter was built, and the RecyclerView is left without one.
        recyclerView?.adapter = recyclerAdapter

        listViewData?.let { listViewData ->
            onAttachStateChangeListener?.let {
                // The old observer is detached and unregistered first, so repeated renders keep a
                // single observer.
                it.onViewDetachedFromWindow(this)
                removeOnAttachStateChangeListener(it)
            }
            onAttachStateChangeListener = createListViewDataObserver(
                componentListener.lifecycleScope,
                listViewData
            ) { event ->
                when (event) {
                    // A refresh rebinds every row, while the other events update only the affected
                    // range.
                    ListChangeEvent.ListRefreshEvent -> recyclerAdapter?.notifyDataSetChanged()
                    is ListChangeEvent.InsertEvent -> recyclerAdapter?.notifyItemRangeInserted(
                        event.position,
                        event.count
                    )

                    is ListChangeEvent.DeleteEvent -> recyclerAdapter?.notifyItemRangeRemoved(
                        event.position,
                        event.count
                    )

                    is ListChangeEvent.ItemMoved -> recyclerAdapter?.notifyItemMoved(
                        event.fromPosition,
                        event.toPosition
                    )

                    is ListChangeEvent.ItemsChanged -> recyclerAdapter?.notifyItemRangeChanged(
                        event.position,
                        event.count
                    )
                }
            }
        }
    }
}
