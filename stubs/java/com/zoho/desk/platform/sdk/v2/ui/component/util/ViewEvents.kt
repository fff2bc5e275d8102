package com.zoho.desk.platform.sdk.v2.ui.component.util

import android.view.View
import androidx.lifecycle.LifecycleCoroutineScope
import com.zoho.desk.platform.binder.core.ZPListView
import com.zoho.desk.platform.binder.core.ZPPagingView
import com.zoho.desk.platform.binder.core.ZPWebView
import com.zoho.desk.platform.binder.core.data.ZPDataItem
import com.zoho.desk.platform.sdk.data.ViewDataItem
import kotlinx.coroutines.Job
import kotlin.jvm.internal.Ref

/**
 * Stand-in: wires a view to its data item. Each change the binder makes to the item (tag,
 * visibility, conditional value, colour, count, data, image, list, page, web content) reaches the
 * matching callback while the view is attached; the collection starts at once.
 */
internal fun View.bindEvents(
    lifecycleScope: LifecycleCoroutineScope,
    zpViewData: ViewDataItem,
    onTag: (ComponentListener) -> Unit,
    onVisibility: (Boolean) -> Unit,
    onConditionalValue: ((String) -> Unit)? = null,
    onDataColor: ((Int) -> Unit)? = null,
    onCount: ((Int) -> Unit)? = null,
    onData: ((ZPDataItem.ZPDataValue?) -> Unit)? = null,
    onImage: ((ZPDataItem.ZPImageValue?) -> Unit)? = null,
    onList: ((ZPListView) -> Unit)? = null,
    onPaging: ((ZPPagingView) -> Unit)? = null,
    onWeb: ((ZPWebView) -> Unit)? = null
) {
    val listener = ViewAttachListener(
        Ref.ObjectRef<Job?>(),
        zpViewData,
        lifecycleScope,
        onTag,
        onVisibility,
        { value -> value?.let { onConditionalValue?.invoke(it) } },
        onDataColor?.let { f -> { v: Int? -> v?.let(f) } },
        onData,
        onCount?.let { f -> { v: Int? -> v?.let(f) } },
        onImage,
        onList?.let { f -> { v: ZPListView? -> v?.let(f) } },
        onPaging?.let { f -> { v: ZPPagingView? -> v?.let(f) } },
        onWeb?.let { f -> { v: ZPWebView? -> v?.let(f) } }
    )
    listener.onViewAttachedToWindow(this)
    addOnAttachStateChangeListener(listener)
}
