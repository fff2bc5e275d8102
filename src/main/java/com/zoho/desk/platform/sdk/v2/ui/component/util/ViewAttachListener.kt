/*
 * Binds a view to its ViewDataItem's sharedNotifierFlow for as long as the view is attached to a
 * window. On attach, any earlier collector is cancelled, and a new one is launched in the
 * lifecycle scope to route each UiEvent subtype to its matching callback. A
 * ConditionalValueEmitter is also built in the view model's scope. On detach, the collector's Job
 * is cancelled. The Job is kept in a caller-supplied reference, so it is shared beyond this
 * listener.
 */
package com.zoho.desk.platform.sdk.v2.ui.component.util

import android.view.View
import androidx.lifecycle.LifecycleCoroutineScope
import com.zoho.desk.platform.binder.core.ZPListView
import com.zoho.desk.platform.binder.core.ZPPagingView
import com.zoho.desk.platform.binder.core.ZPWebView
import com.zoho.desk.platform.binder.core.data.ZPDataItem
import com.zoho.desk.platform.sdk.data.ConditionalValueEmitter
import com.zoho.desk.platform.sdk.data.ViewDataItem
import com.zoho.desk.platform.sdk.util.UiEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

// Collects the view's UI events only while the view is attached to a window.
internal class ViewAttachListener(
    private val jobRef: Ref.ObjectRef<Job?>,
    private val viewModel: ViewDataItem,
    private val scope: LifecycleCoroutineScope,
    private val onClick: (ComponentListener) -> Unit,
    private val onToggle: (Boolean) -> Unit,
    private val onText: (String?) -> Unit,
    private val onSelect: ((Int?) -> Unit)?,
    private val onData: ((ZPDataItem.ZPDataValue?) -> Unit)?,
    private val onCount: ((Int?) -> Unit)?,
    private val onImage: ((ZPDataItem.ZPImageValue?) -> Unit)?,
    private val onList: ((ZPListView?) -> Unit)?,
    private val onPaging: ((ZPPagingView?) -> Unit)?,
    private val onWeb: ((ZPWebView?) -> Unit)?,
) : View.OnAttachStateChangeListener {

    override fun onViewAttachedToWindow(v: View) {
        // Cancelling first keeps repeated attaches from leaving two collectors that would deliver
        // each event twice.
        jobRef.element?.cancel()
        // Click, toggle and conditional-value callbacks are required, while the others are
        // nullable, so their events are dropped when no handler is given.
        jobRef.element = viewModel.sharedNotifierFlow.onEach { event ->
            when(event) {
                is UiEvent.ClickEvent -> onClick.invoke(event.value)
                is UiEvent.ToggleEvent -> onToggle.invoke(event.value)
                is UiEvent.ConditionalValueEvent -> onText.invoke(event.value)
                is UiEvent.DataColorEvent -> onSelect?.invoke(event.value)
                is UiEvent.DataEvent -> onData?.invoke(event.value)
                is UiEvent.CountEvent -> onCount?.invoke(event.value)
                is UiEvent.ImageEvent -> onImage?.invoke(event.value)
                is UiEvent.ListDataEvent -> onList?.invoke(event.value)
                is UiEvent.PageDataEvent -> onPaging?.invoke(event.value)
                is UiEvent.WebEvent -> onWeb?.invoke(event.value)
            }
        }.launchIn(scope)

        // Runs in the view model's scope rather than the lifecycle scope, so cancelling the
        // collector Job on detach does not stop it.
        viewModel.viewModelScope.launch { ConditionalValueEmitter(viewModel) }
    }

    override fun onViewDetachedFromWindow(v: View) { jobRef.element?.cancel() }
}
