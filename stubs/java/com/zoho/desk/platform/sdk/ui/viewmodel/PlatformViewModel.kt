package com.zoho.desk.platform.sdk.ui.viewmodel

import android.os.Bundle
import androidx.lifecycle.ViewModel

/* Stand-ins for the renderer's activity-level view models that no file of the first commit holds. */

/** Activity-scoped state: the request key a result of a launched activity is passed back under. */
class PlatformViewModel : ViewModel() {
    var resultKey: String? = null

    fun loadScreen(state: Bundle, onSuccess: ViewModelSuccessCallback, onError: ViewModelErrorCallback) {
        onSuccess()
    }
}

class ViewModelSuccessCallback(private val viewModel: PlatformViewModel) : () -> Unit {
    override fun invoke() = Unit
}

class ViewModelErrorCallback(private val viewModel: PlatformViewModel) : () -> Unit {
    override fun invoke() = Unit
}
