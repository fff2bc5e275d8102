/*
 * Invoking an instance loads the fragment's screen: it sets the Z_PLATFORM_IS_ANIMATED argument to
 * false, then, if a screen view model exists, calls loadScreen with saved state or an empty Bundle
 * and callbacks wrapping that model.
 */
package com.zoho.desk.platform.sdk.ui.classic

import android.os.Bundle
import com.zoho.desk.platform.sdk.ui.fragments.PlatformBaseFragment
import com.zoho.desk.platform.sdk.ui.viewmodel.ViewModelErrorCallback
import com.zoho.desk.platform.sdk.ui.viewmodel.ViewModelSuccessCallback

class InitScreenLambda(private val fragment: PlatformBaseFragment) {

    operator fun invoke() {
        fragment.arguments?.putBoolean("Z_PLATFORM_IS_ANIMATED", false)
        fragment.screenViewModel?.apply {
            loadScreen(
                fragment.savedState ?: Bundle(),
                ViewModelSuccessCallback(this),
                ViewModelErrorCallback(this)
            )
        }
    }
}
