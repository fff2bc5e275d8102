/*
 * Base RecyclerView adapter that shows the ZPListView's items plus one loading row at the end
 * while a page is being fetched. A scroll listener added on attach watches downward scrolls. Near
 * the end of the list, it sets loading, which inserts the loading row, and asks LoadMoreRelay for
 * the next page at the current count. The callback later inserts the new rows, clears hasMoreItems
 * when paging is finished, and removes the loading row. Subclasses create the item view holders
 * and pick view types, returning the base type first so the loading row keeps its own view type.
 */
package com.zoho.desk.platform.sdk.v2.ui.component.listview.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zoho.desk.platform.binder.core.ZPListView
import com.zoho.desk.platform.sdk.ui.classic.screens.ClassicViewFactory
import com.zoho.desk.platform.sdk.v2.ui.component.listview.adapter.viewholder.BaseItemViewHolder
import com.zoho.desk.platform.sdk.v2.ui.component.listview.adapter.viewholder.LoadingViewHolder

abstract class PaginatedListAdapter(
    val listView: ZPListView,
    val identifier: String
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var loadMoreEnabled: Boolean = true
    @set:JvmName("setIsLoading")
    var isLoading: Boolean = false
    var hasMoreItems: Boolean = true

    private val diffUtil = listView.diffUtil
    val loadMoreIntervalCount: Int = listView.loadMoreIntervalCount
    /**
     * Null when loadMoreIntervalCount is zero or negative, in which case no scroll listener is
     * ever added and paging never starts.
     */
    private val loadMoreListener: LoadMoreListener? by lazy {
        if (listView.loadMoreIntervalCount > 0) LoadMoreRelay(this) else null
    }

    private var scrollListener: RecyclerView.OnScrollListener? = null

    override fun getItemViewType(position: Int): Int {
        // With 5 items and a load in progress, itemCount is 6, so position 5 is the loading row.
        if (loadMoreEnabled && isLoading && position == itemCount - 1) {
            return ITEM_VIEW_TYPE_LOADING
        }
        // NO_POSITION (-1) tells subclasses that this class chose no type and they must decide.
        return RecyclerView.NO_POSITION
    }

    override fun getItemCount(): Int {
        val count = listView.getItemCount()
        return if (loadMoreEnabled && isLoading) count + 1 else count
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as BaseItemViewHolder).bind(position, null)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == ITEM_VIEW_TYPE_LOADING) {
            LoadingViewHolder(ClassicViewFactory.create(parent.context))
        } else {
            createItemViewHolder(parent, viewType)
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        (holder as BaseItemViewHolder).bind(position, payloads)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        loadMoreListener?.let { listener ->
            val onScroll = this.scrollListener ?: object : RecyclerView.OnScrollListener() {

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    if (dy < 0) return
                    // Also skips while a page is in flight, after the last page, or when fewer
                    // rows than the interval are shown.
                    if (isLoading || itemCount < loadMoreIntervalCount || hasMoreItems == false) {
                        return
                    }
                    val visibleItemCount = recyclerView.childCount
                    val totalItemCount = itemCount
                    val pastVisibleItems =
                        (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()

                    // Request the next page once the end is within loadMoreIntervalCount items
                    if (totalItemCount - visibleItemCount <= pastVisibleItems + loadMoreIntervalCount) {
                        // Example: 20 items, 8 children, first visible at 5, interval 10 gives 20
                        // - 8 = 12 <= 15, so a request goes out for offset 20. Loading is set
                        // first so that later scroll events stop at the isLoading check.
                        setLoading(true)
                        listener.loadMore(totalItemCount)
                    }
                }

            }.also { scrollListener = it }
            recyclerView.addOnScrollListener(onScroll)
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        scrollListener?.let { recyclerView.removeOnScrollListener(it) }
    }

    fun setLoading(isLoading: Boolean) {
        if (this.loadMoreEnabled) {
            if (isLoading) {
                // Runs before the flag changes. When loading starts, itemCount still excludes the
                // loading row and equals its new position. When it stops, itemCount still includes
                // the row, so itemCount - 1 is where it sits.
                this.notifyItemInserted(itemCount)
            } else {
                this.notifyItemRemoved(itemCount - 1)
            }
        }
        this.isLoading = isLoading
    }

    abstract fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder

    companion object {
        /**
         * -2 stays clear of NO_POSITION (-1) and of the non-negative pattern indices that
         * subclasses use as view types.
         */
        private const val ITEM_VIEW_TYPE_LOADING = -2
    }

    interface LoadMoreListener {
        fun loadMore(offset: Int)
    }
}
