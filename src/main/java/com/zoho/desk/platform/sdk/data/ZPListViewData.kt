/*
 * Converts list-edit calls made through a ZPListViewHandler into ListChangeEvent values emitted on
 * a shared flow, so collectors of notifierFlow learn of inserts, changes, moves, deletes and
 * refreshes. Each handler call launches its own coroutine in viewModelScope and returns before the
 * event is emitted.
 */
package com.zoho.desk.platform.sdk.data

import com.zoho.desk.platform.binder.core.handlers.ZPListViewHandler
import com.zoho.desk.platform.sdk.util.ListChangeEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

data class ZPListViewData(val viewModelScope: CoroutineScope, val mNotifierType: MutableSharedFlow<ListChangeEvent>) {

    /**
     * Exposes the same stream as mNotifierType, but without emit access.
     */
    val notifierFlow: SharedFlow<ListChangeEvent> = mNotifierType.asSharedFlow()

    val listViewHandler = object : ZPListViewHandler {
        override fun insert(position: Int, count: Int) {
            // emit can suspend while subscribers are slow, so it runs in a launched coroutine
            // instead of blocking the caller.
            viewModelScope.launch {
                mNotifierType.emit(ListChangeEvent.InsertEvent(position, count))
            }
        }

        override fun update(position: Int, count: Int) {
            viewModelScope.launch {
                mNotifierType.emit(ListChangeEvent.ItemsChanged(position, count))
            }
        }

        // Unlike the other range events, this one carries a source and a target position rather
        // than a count.
        override fun move(fromPosition: Int, toPosition: Int) {
            viewModelScope.launch {
                mNotifierType.emit(ListChangeEvent.ItemMoved(fromPosition, toPosition))
            }
        }

        override fun delete(position: Int, count: Int) {
            viewModelScope.launch {
                mNotifierType.emit(ListChangeEvent.DeleteEvent(position, count))
            }
        }

        // Carries no range, because ListRefreshEvent is a single object that stands for the whole
        // list.
        override fun refresh() {
            viewModelScope.launch {
                mNotifierType.emit(ListChangeEvent.ListRefreshEvent)
            }
        }
    }

}
