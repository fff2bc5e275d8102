package com.zoho.desk.platform.sdk.v2.ui.component.listview.adapter

class LoadMoreCallback(
    private val adapter: PaginatedListAdapter
) : (Boolean) -> Unit {

    override fun invoke(hasMore: Boolean) {
        // false blocks all later scroll-triggered requests.
        adapter.hasMoreItems = hasMore
        // Guarded so that the loading row is removed only once.
        if (adapter.isLoading) {
            adapter.setLoading(false)
        }
        adapter.notifyItemRangeInserted(
            adapter.itemCount, adapter.listView.getItemCount() - adapter.itemCount
        )
    }
}
