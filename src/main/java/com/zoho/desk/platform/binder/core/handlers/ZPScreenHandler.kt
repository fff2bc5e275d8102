/*
 * Defines what a screen offers its handlers: launch arguments and saved state, a coroutine scope,
 * UI state and segment refresh, toasts, permission checks and requests, and results passed under a
 * request key.
 */
package com.zoho.desk.platform.binder.core.handlers

import android.os.Bundle
import com.zoho.desk.platform.binder.core.ZPScreenSegmentType
import com.zoho.desk.platform.binder.core.ZPUIState
import com.zoho.desk.platform.binder.core.data.ZPlatformPermissionResult
import kotlinx.coroutines.CoroutineScope

interface ZPScreenHandler : ZPBaseHandler {
    val arguments: Bundle?
    val savedInstanceState: Bundle?
    val viewModelScope: CoroutineScope
    fun setUIState(uiState: ZPUIState)
    fun refresh(segment: ZPScreenSegmentType)
    fun showToast(message: String)
    /**
     * Both permission methods report their outcome through the callback rather than a return
     * value.
     */
    fun checkPermissions(permissions: Array<String>, permissionsResult: (List<ZPlatformPermissionResult>) -> Unit)
    fun requestPermissions(permissions: Array<String>, permissionsResult: (List<ZPlatformPermissionResult>) -> Unit)
    fun passOn()
    fun subscribeForResult(requestKey: String)
    fun setResult(requestKey: String, data: Bundle?)
}
