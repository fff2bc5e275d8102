package com.zoho.desk.platform.binder.core;

import com.zoho.desk.platform.binder.core.handlers.ZPListViewHandler;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/* Stand-in for the binder contract the renderer calls (no file of the first commit holds it). */
/** A list binder: its item count, each row's data and the next page when the list is scrolled. */
public interface ZPListView extends ZPCoreBinder, ZPRendering {
    default int getItemCount() {
        return 0;
    }

    /** Fills the row at listDataSource.getPosition(). */
    default void prepareListViewData(ZPListItemDataSource listDataSource) {
    }

    default void onListViewHandler(ZPListViewHandler listViewHandler) {
    }

    /** Loads the items from position on; onComplete(true) when more may follow. */
    default void loadMore(int position, Function1<? super Boolean, Unit> onComplete) {
        onComplete.invoke(false);
    }

    /** How close to the end (in rows) the next page is asked for; 0 turns paging off. */
    default int getLoadMoreIntervalCount() {
        return 0;
    }

    default ZPlatformDiffUtil getDiffUtil() {
        return null;
    }
}
