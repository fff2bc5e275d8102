/*
 * Forwards page requests to the list view, letting LoadMoreCallback update the adapter afterwards.
 */
package com.zoho.desk.platform.sdk.v2.ui.component.listview.adapter

class LoadMoreRelay(private val adapter: PaginatedListAdapter) : PaginatedListAdapter.LoadMoreListener {

    override fun loadMore(offset: Int) {
        adapter.listView.loadMore(offset, LoadMoreCallback(adapter))
    }

}
