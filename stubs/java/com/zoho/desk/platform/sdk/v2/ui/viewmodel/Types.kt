package com.zoho.desk.platform.sdk.v2.ui.viewmodel

import androidx.lifecycle.viewModelScope
import com.zoho.desk.platform.binder.core.ZPInitializer
import com.zoho.desk.platform.binder.core.ZPScreenSegmentType
import com.zoho.desk.platform.sdk.util.ViewEvent
import kotlinx.coroutines.launch

/* Stand-ins for the view-model helpers that no file of the first commit holds. */

/** Created on first use of ScreenViewModel.lazyHelper. */
class LazyHelper(val viewModel: ScreenViewModel)

/** Handed to the binder's doRender: the segment a headless widget shows is rendered. */
class RenderSegment(
    private val segment: ZPScreenSegmentType,
    private val viewModel: BinderViewModel
) : (ZPScreenSegmentType) -> Unit {
    override fun invoke(type: ZPScreenSegmentType) {
        if (type == segment) viewModel.viewModelScope.launch { viewModel.segmentFlow.emit(type) }
    }
}

/** Handed to the binder's initialize: its answer becomes a ViewEvent. */
class ViewModelInitializer(private val viewModel: BinderViewModel) : ZPInitializer {
    override fun success() {
        viewModel.viewModelScope.launch { viewModel.binderEventFlow.emit(ViewEvent.Ready) }
    }

    override fun failure(message: String) {
        viewModel.viewModelScope.launch { viewModel.binderEventFlow.emit(ViewEvent.Error(message)) }
    }
}
