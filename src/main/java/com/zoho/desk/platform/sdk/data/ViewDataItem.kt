/*
 * Turns a ZPDataItem into an observable item. Each overridden property setter first stores the
 * value through the base class. It then launches a coroutine in viewModelScope that emits a
 * matching UiEvent subtype on notifierFlow. Observers collect sharedNotifierFlow, a read-only view
 * of that same flow, so publishing needs a reference to notifierFlow itself.
 * notifyComponentListener takes the same emit path without changing any stored value, and the
 * getters only read the base value, so reads never emit.
 */
package com.zoho.desk.platform.sdk.data

import com.zoho.desk.platform.binder.core.ZPListView
import com.zoho.desk.platform.binder.core.ZPPagingView
import com.zoho.desk.platform.binder.core.ZPWebView
import com.zoho.desk.platform.binder.core.data.ZPDataItem
import com.zoho.desk.platform.sdk.util.UiEvent
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * Data item that publishes every change of its values as a [UiEvent] on the notifier flow.
 */
class ViewDataItem(itemKey: String,
                   val viewModelScope:CoroutineScope,
                   val notifierFlow:MutableSharedFlow<UiEvent>):ZPDataItem(itemKey) {

    val sharedNotifierFlow: SharedFlow<UiEvent> = notifierFlow.asSharedFlow()

    override var isVisible: Boolean
        get() = super.isVisible
        set(visible) {
            super.isVisible = visible
            // The emit runs in a launched coroutine because a property setter cannot suspend. The
            // setter therefore returns before the event is delivered, and if viewModelScope is
            // already cancelled the new value is stored but no event is sent.
            viewModelScope.launch {
                notifierFlow.emit(UiEvent.ToggleEvent(visible))
            }
        }

    override var dataValue: ZPDataValue?
        get() = super.dataValue
        set(dataValue) {
            super.dataValue = dataValue
            viewModelScope.launch {
                notifierFlow.emit(UiEvent.DataEvent(dataValue))
            }
        }

    override var listData: ZPListView?
        get() = super.listData
        set(listData) {
            super.listData = listData
            viewModelScope.launch {
                notifierFlow.emit(UiEvent.ListDataEvent(listData))
            }
        }

    /**
     * Sends a UiEvent.ClickEvent carrying the listener; nothing is stored on the item, so later
     * reads show no trace of it.
     */
    fun notifyComponentListener(componentListener: ComponentListener){
        viewModelScope.launch {
            notifierFlow.emit(UiEvent.ClickEvent(componentListener))
        }
    }

    override var pageData: ZPPagingView?
        get() = super.pageData
        set(pageData) {
            super.pageData = pageData
            viewModelScope.launch {
                notifierFlow.emit(UiEvent.PageDataEvent(pageData))
            }
        }

    override var imageValue: ZPImageValue?
        get() = super.imageValue
        set(imageValue) {
            super.imageValue = imageValue
            viewModelScope.launch {
                notifierFlow.emit(UiEvent.ImageEvent(imageValue))
            }
        }

    override var conditionalValue: String?
        get() = super.conditionalValue
        set(conditionalValue) {
            super.conditionalValue = conditionalValue
            viewModelScope.launch {
                notifierFlow.emit(UiEvent.ConditionalValueEvent(conditionalValue))
            }
        }

    override var webViewData: ZPWebView?
        get() = super.webViewData
        set(webViewData) {
            super.webViewData = webViewData
            viewModelScope.launch {
                notifierFlow.emit(UiEvent.WebEvent(webViewData))
            }
        }

    override var maxCharacter: Int?
        get() = super.maxCharacter
        set(maxCharacter) {
            super.maxCharacter = maxCharacter
            viewModelScope.launch {
                notifierFlow.emit(UiEvent.CountEvent(maxCharacter))
            }
        }

    override var dataColor: Int?
        get() = super.dataColor
        set(dataColor) {
            super.dataColor = dataColor
            viewModelScope.launch {
                notifierFlow.emit(UiEvent.DataColorEvent(dataColor))
            }
        }

    /**
     * Compares only itemKey, viewModelScope and notifierFlow, never the stored values, so two
     * items with the same key built on the same scope and flow are equal even when their data
     * differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ViewDataItem) return false
        if (itemKey != other.itemKey) return false
        if (viewModelScope != other.viewModelScope) return false
        if (notifierFlow != other.notifierFlow) return false
        return true
    }

    /**
     * Mixes the same three fields as equals with the usual 31 multiplier, so equal items hash
     * alike and the hash stays fixed while property values change.
     */
    override fun hashCode(): Int {
        var result = itemKey.hashCode()
        result = 31 * result + viewModelScope.hashCode()
        result = 31 * result + notifierFlow.hashCode()
        return result
    }

    /**
     * Prints the key, scope and flow only; stored values such as dataValue or listData do not
     * appear.
     */
    override fun toString(): String =
        "ZPViewData(mItemKey=$itemKey, viewModelScope=$viewModelScope, mNotifierType=$notifierFlow)"
}
