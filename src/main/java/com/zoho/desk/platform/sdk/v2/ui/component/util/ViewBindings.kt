package com.zoho.desk.platform.sdk.v2.ui.component.util

import android.view.View
import androidx.lifecycle.LifecycleCoroutineScope
import com.zoho.desk.platform.binder.core.action.ZPActionNotifierType
import com.zoho.desk.platform.binder.core.action.ZPActionType
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPAction
import com.zoho.desk.platform.sdk.data.ActionData
import com.zoho.desk.platform.sdk.data.ViewDataItem
import com.zoho.desk.platform.sdk.data.ZPListViewData
import com.zoho.desk.platform.sdk.ui.classic.ClassicViewBinder
import com.zoho.desk.platform.sdk.util.ListChangeEvent
import com.zoho.desk.platform.sdk.v2.ui.component.listview.ListComponentView
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Binds UI actions (tap / long-press) from the [actions] list onto this [View].
 *
 * - `tap`       → [View.setOnClickListener]    dispatches a [ZPActionType.Tap] notification
 * - `longPress` → [View.setOnLongClickListener] dispatches a [ZPActionType.LongPress] notification
 * - All other action types are silently ignored.
 * - After each matching action is wired up, [ClassicViewBinder.bind] is called.
 */
internal fun View.bindActions(actions: List<ZPAction>?) {
    // A null list binds nothing and makes no bind call.
    actions?.forEach { action ->
        when (action.uiActionType) {
            // setOnClickListener replaces any earlier listener, so if several tap actions are
            // given, only the last one fires.
            ZPAction.ZPActionType.tap       -> setOnClickListener   { dispatchTap(action, this) }
            ZPAction.ZPActionType.longPress -> setOnLongClickListener { dispatchLongPress(action, this) }
            else -> return@forEach          // other action types → skip, no bind needed
        }
        ClassicViewBinder.bind(this)        // one call per bound action
    }
}

private fun dispatchTap(
    action:    ZPAction,
    view:      View) {
    val notifierType :ZPActionNotifierType = ZPActionNotifierType.Default(action.actionKey, ZPActionType.Tap)
    // The listener is read from the view tag when the event happens, not when it is bound. If the
    // tag is not a ComponentListener at that point, the action is dropped.
    val listener  = view.tag as? ComponentListener
    listener?.proceedDoPerform?.invoke(ActionData(notifierType,action))
}

private fun dispatchLongPress(
    action:    ZPAction,
    view:      View
): Boolean {
    val notifierType :ZPActionNotifierType = ZPActionNotifierType.Default(action.actionKey, ZPActionType.LongPress)
    val listener  = view.tag as? ComponentListener
    listener?.proceedDoPerform?.invoke(ActionData(notifierType,action))
    // Returning true consumes the long press, so no click is also delivered for the same gesture.
    return true
}

/**
 * Wires view-data side effects onto this View via an attach-state listener.
 *
 * The listener is run once right away and then registered for later
 * attach / detach events of the view.
 *
 * @param lifecycleScope          Coroutine scope for async launches.
 * @param zpViewData              View data observed by the listener.
 */
internal fun View.bindViewData(
lifecycleScope: LifecycleCoroutineScope,
zpViewData: ViewDataItem,
onComponentListenerChanged: (Any?) -> Unit,
onVisibilityChanged: (Any?) -> Unit,
onConditionalValueChanged: (Any?) -> Unit,
onSelect: ((Any?) -> Unit)? = null,
onCount: ((Any?) -> Unit)?,
onData: ((Any?) -> Unit)? = null,
onImage: ((Any?) -> Unit)? = null,
onList: ((Any?) -> Unit)? = null,
onTextChanged: ((Any?) -> Unit)?,
onPaging: ((Any?) -> Unit)? = null
) {
val viewAttachListener = ViewAttachListener(
jobRef = kotlin.jvm.internal.Ref.ObjectRef(),
scope = lifecycleScope,
viewModel = zpViewData,
onToggle = onVisibilityChanged,
onText = onConditionalValueChanged,
onCount = onCount,
onWeb = null,
onImage = onImage,
onClick = onComponentListenerChanged,
onList = onList,
onData = onData,
onSelect = onSelect,
onPaging = onPaging
)
// Runs the listener once right away so the view data takes effect before any attach event arrives.
viewAttachListener.onViewAttachedToWindow(this)
addOnAttachStateChangeListener(viewAttachListener)
}

fun ListComponentView.createListViewDataObserver(
    lifecycleScope: LifecycleCoroutineScope,
    listViewData: ZPListViewData,
    onListViewDataNotifier :(ListChangeEvent) -> Unit
): View.OnAttachStateChangeListener {
    // Kept outside the listener so a later detach can cancel the job started by the previous
    // attach.
    var notifierJob: Job? = null
    val listViewDataObserverListener = object : View.OnAttachStateChangeListener{
        override fun onViewAttachedToWindow(v: View) {
            // Each attach starts a new collection of notifierFlow in lifecycleScope.
            notifierJob?.cancel()
            notifierJob = listViewData.notifierFlow
                .onEach { viewChange -> onListViewDataNotifier.invoke(viewChange) }
                .launchIn(lifecycleScope)
        }

        override fun onViewDetachedFromWindow(v: View) {
            // Safe-call because no job exists until the first attach.
            notifierJob?.cancel()
        }

    }
    listViewDataObserverListener.onViewAttachedToWindow(this)
    addOnAttachStateChangeListener(listViewDataObserverListener)
    // Returned so the caller can later remove this listener from the view.
    return listViewDataObserverListener
}
