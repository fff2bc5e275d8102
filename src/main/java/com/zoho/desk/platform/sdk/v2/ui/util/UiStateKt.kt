/*
 * Shows or hides the UI state overlays (no data, errors, loading, custom) for platform screens.
 * Two fragment extensions package their own wrappers, view model callbacks, item lists and
 * listener into UIStateGenerationData and pass it to applyUiStateGeneration. That function looks
 * up the segment configured for the state type, picks the load wrapper for LOAD and the state
 * wrapper otherwise, resolves a pattern key, and then asks the view model to prepare data. Inside
 * that callback it either builds the segment's views while collecting their data items, or, when
 * the wrapper's tag shows the same pattern is already rendered, replays the collected items to the
 * preparer.
 */
package com.zoho.desk.platform.sdk.v2.ui.util

import android.view.View
import com.zoho.desk.platform.binder.core.ZPRender
import com.zoho.desk.platform.binder.core.ZPUIInstance
import com.zoho.desk.platform.binder.core.ZPUIState
import com.zoho.desk.platform.binder.core.ZPUIStateType
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants
import com.zoho.desk.platform.sdk.v2.ui.fragment.PlatformFragment
import com.zoho.desk.platform.sdk.v2.ui.fragment.ScreenFragment

internal fun PlatformFragment.showFragmentUiState(
    uiState: ZPUIState,
    patternKey: String?
) {
    // An explicit patternKey takes precedence over the view model's render result for every state
    // instance; the items collected for LOAD and for other states go into pendingDataItems and
    // dataItems respectively.
    applyUiStateGeneration(
        UIStateGenerationData(
            uiState = uiState,
            uiStateWrapper = uiStateWrapper,
            loadWrapper = loadWrapper,
            prepareUIStateData = viewModel::prepareUIStateData,
            render = { instance ->
                patternKey?.let {
                    ZPRender.Render(it)
                } ?: viewModel.render(instance)
            },
            uiStateForLoadViewDataList = viewModel.pendingDataItems,
            uiStateViewDataList = viewModel.dataItems,
            componentListener = helper,
            onUIStateCreated = { }
        )
    )
}

internal fun ScreenFragment.showDetailUiState(
    uiState: ZPUIState,
    patternKey: String?
) {
    applyUiStateGeneration(
        UIStateGenerationData(
            uiState = uiState,
            uiStateWrapper = uiStateWrapper,
            loadWrapper = loadWrapper,
            prepareUIStateData = viewModel::prepareUIStateData,
            render = { instance ->
                patternKey?.let {
                    ZPRender.Render(it)
                } ?: viewModel.render(instance)
            },
            uiStateForLoadViewDataList = viewModel.displayedItems,
            uiStateViewDataList = viewModel.pendingItems,
            componentListener = componentUtil,
            onUIStateCreated = { state ->
                if (state != ZPUIStateType.LOAD) {
                    // For every state except LOAD, the app bar is collapsed without animation once
                    // the state view is shown.
                    appBarLayout?.setExpanded(false, false)
                }
            }
        )
    )
}

internal fun applyUiStateGeneration(
    data: UIStateGenerationData,
) {
    when (data.uiState) {
        // Hide makes both wrappers gone, whichever state was showing.
        ZPUIState.Hide -> {
            data.uiStateWrapper.visibility = View.GONE
            data.loadWrapper.visibility = View.GONE
        }

        is ZPUIState.Show -> {
            // The binder state type is mapped to the proto constant that keys the configured
            // segments; with no segment for that type, or no segment map, nothing is shown or
            // changed.
            val segment  = data.componentListener.screenProvider.dataStore.uiStateSegments?.get(
                when (data.uiState.type) {
                    ZPUIStateType.NO_DATA -> ZPlatformUIProtoConstants.ZPUIStateType.noData
                    ZPUIStateType.DATA_ERROR -> ZPlatformUIProtoConstants.ZPUIStateType.dataError
                    ZPUIStateType.NETWORK_ERROR -> ZPlatformUIProtoConstants.ZPUIStateType.networkError
                    ZPUIStateType.LOAD -> ZPlatformUIProtoConstants.ZPUIStateType.load
                    ZPUIStateType.CUSTOM -> ZPlatformUIProtoConstants.ZPUIStateType.custom
                }
            )

            segment?.let { segment ->

                val wrapper =
                    if (data.uiState.type == ZPUIStateType.LOAD) {
                        data.loadWrapper
                    } else {
                        data.uiStateWrapper
                    }

                // The state type is rendered as a UIState instance; a result that isn't
                // ZPRender.Render gives a null key.
                val patternKey =
                    (data.render(ZPUIInstance.UIState(data.uiState.type)) as? ZPRender.Render)?.patternKey

                data.prepareUIStateData(data.uiState.type) { prepareData ->
                    val viewData =
                        if (data.uiState.type == ZPUIStateType.LOAD) {
                            // LOAD keeps its items in a separate list, so the load overlay and the
                            // other state overlay each keep their own collected items.
                            data.uiStateForLoadViewDataList
                        } else {
                            null
                        } ?: data.uiStateViewDataList
                    // The tag marks which pattern is already rendered, so its views are reused
                    if(wrapper.tag != "${patternKey}_Z_PLATFORM_PATTERN_KEY_SUFFIX") {
                        wrapper.tag = "${patternKey}_Z_PLATFORM_PATTERN_KEY_SUFFIX"
                        // The old items belong to the previous pattern, so they are cleared before
                        // the collector refills the list during rendering.
                        viewData.clear()
                        val itemListener =
                            ViewDataCollector(
                                collectedItems = viewData,
                                itemListener = prepareData
                            )
                        SegmentViewBuilder.renderSegment(
                            container = wrapper,
                            segmentData = segment,
                            prepareData = itemListener,
                            componentListener = data.componentListener,
                            patternKey = patternKey
                        )
                    }else{
                        // On reuse no views are built; each cached item is passed again to the
                        // preparer under its own itemKey, so the preparer sees the same keys as on
                        // the first render.
                        viewData.forEach{ v->
                            prepareData(v.itemKey, v)
                        }
                    }
                    // The wrapper is shown and the callback fired only when the view model invokes
                    // this preparation callback.
                    wrapper.visibility = View.VISIBLE
                    data.onUIStateCreated(data.uiState.type)
                }
            }
        }
    }
}
