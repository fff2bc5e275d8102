/*
 * Supplies list view data on demand: each invoke builds a new ZPListViewData tied to the view
 * model's viewModelScope with its own fresh MutableSharedFlow.
 */
package com.zoho.desk.platform.sdk.v2.ui.fragment

import androidx.lifecycle.viewModelScope
import com.zoho.desk.platform.sdk.data.ZPListViewData
import com.zoho.desk.platform.sdk.v2.ui.viewmodel.ScreenViewModel
import kotlinx.coroutines.flow.MutableSharedFlow

class ListViewDataFunction(private val receiver: ScreenViewModel) : Function0<ZPListViewData> {

    override fun invoke() = ZPListViewData(receiver.viewModelScope, MutableSharedFlow())
}
