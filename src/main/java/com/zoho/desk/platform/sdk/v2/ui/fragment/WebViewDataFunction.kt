/*
 * Supplies web view data on demand: each invoke builds a new ZPWebViewData tied to the view
 * model's viewModelScope with its own fresh MutableSharedFlow.
 */
package com.zoho.desk.platform.sdk.v2.ui.fragment

import androidx.lifecycle.viewModelScope
import com.zoho.desk.platform.sdk.data.ZPWebViewData
import com.zoho.desk.platform.sdk.v2.ui.viewmodel.ScreenViewModel
import kotlinx.coroutines.flow.MutableSharedFlow

class WebViewDataFunction(private val receiver: ScreenViewModel) : Function0<ZPWebViewData> {

    override fun invoke() = ZPWebViewData(receiver.viewModelScope, MutableSharedFlow())

}
