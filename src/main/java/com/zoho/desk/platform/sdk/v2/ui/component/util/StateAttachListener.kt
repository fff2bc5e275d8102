/*
 * Ties collection of the web view data's sharedNotifier flow to window attachment: attaching
 * starts a collector in the lifecycle scope and stores its Job in the shared reference, and
 * detaching cancels that Job, so onUpdate runs only in between.
 */
package com.zoho.desk.platform.sdk.v2.ui.component.util

import android.view.View
import androidx.lifecycle.LifecycleCoroutineScope
import com.zoho.desk.platform.sdk.data.ZPWebViewData
import com.zoho.desk.platform.sdk.util.StateUpdate
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

// Forwards state updates only while the view is attached to a window.
internal class StateAttachListener(
    private val jobRef: Ref.ObjectRef<Job?>,
    private val stateSource: ZPWebViewData,
    private val scope: LifecycleCoroutineScope,
    private val onUpdate: (StateUpdate) -> Unit,
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        jobRef.element = stateSource.sharedNotifier.onEach { event ->
            onUpdate.invoke(event)
        }.launchIn(scope)
    }

    /**
     * Does nothing if no attach has stored a Job yet.
     */
    override fun onViewDetachedFromWindow(v: View) { jobRef.element?.cancel() }
}
