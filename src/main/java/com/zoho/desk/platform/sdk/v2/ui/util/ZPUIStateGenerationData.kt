/*
 * Carries what UI state view generation needs. It holds the state, its wrapper and load frames,
 * and a way to resolve a render for a UI instance. It also keeps the view data lists, filled
 * separately for the state and its load variant, and a hook that is called with the category once
 * a state view is created.
 */
package com.zoho.desk.platform.sdk.v2.ui.util

import android.widget.FrameLayout
import com.zoho.desk.platform.binder.core.ZPRender
import com.zoho.desk.platform.binder.core.ZPUIInstance
import com.zoho.desk.platform.binder.core.ZPUIState
import com.zoho.desk.platform.binder.core.ZPUIStateType
import com.zoho.desk.platform.binder.core.data.ZPDataItem
import com.zoho.desk.platform.sdk.data.ViewDataItem
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentListener

data class ZPUIStateGenerationData(
    val uiState: ZPUIState,
    val uiStateWrapper: FrameLayout,
    val loadWrapper: FrameLayout,
    val prepareUIStateData: (
        ZPUIStateType,
        onDataReady: (
            (itemId: String?, data: ZPDataItem) -> Unit
        ) -> Unit
    ) -> Unit,
    val render: (ZPUIInstance) -> ZPRender,
    val uiStateViewDataList: ArrayList<ViewDataItem>,
    val uiStateForLoadViewDataList: ArrayList<ViewDataItem>,
    val componentListener: ComponentListener,
    val onUIStateCreated: (stateCategory: ZPUIStateType) -> Unit
)
