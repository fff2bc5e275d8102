/*
 * A no-op UI state listener that ignores every state type.
 */
package com.zoho.desk.platform.sdk.v2.ui.util

import com.zoho.desk.platform.binder.core.ZPUIStateType

val EmptyUIStateListener : (ZPUIStateType) -> Unit =  { _ -> }
