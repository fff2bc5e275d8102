package com.zoho.desk.platform.sdk.v2.ui.component.listview.adapter

class LoadMoreCallback(
    private val adapter: PaginatedListAdapter
) : (Boolean) -> Unit {

    // The listView's count when the page is requested: the new rows are inserted from here.
    private val start = adapter.listView.getItemCount()

    override fun invoke(hasMore: Boolean) {
        // false blocks all later scroll-triggered requests.
        adapter.hasMoreItems = hasMore
        adapter.notifyItemRangeInserted(
            start, adapter.listView.getItemCount() - start
        )
        // Guarded so that the loading row, now after the new rows, is removed only once.
        if (adapter.isLoading) {
            adapter.setLoading(false)
        }
    }
}
