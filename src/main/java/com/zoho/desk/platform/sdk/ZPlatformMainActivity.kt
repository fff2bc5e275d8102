/*
 * Hosts a platform screen inside an activity. It applies the app's configured theme, inflates a
 * container layout and, on first creation, asks the SDK instance for the intent's app id to launch
 * the screen named in the extras, passing all extras as arguments. The app id is read from the
 * intent extras on each access. Activity results with RESULT_OK go to the SDK's headless manager,
 * keyed by the view model's result key.
 */
package com.zoho.desk.platform.sdk

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import com.zoho.desk.platform.sdk.provider.ZPlatformDataProvider
import com.zoho.desk.platform.sdk.ui.viewmodel.PlatformViewModel
import com.zoho.desk.platform.sdk.view.R

internal class ZPlatformMainActivity : ZPlatformBaseActivity() {

    private val viewModelLazy = viewModels<PlatformViewModel>()
    private val sdkLazy = lazy { ZPlatformSDK.getInstance(appId) }


    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so views inflated afterwards pick it up.
        ZPlatformSDK.getConfiguration(appId).themeResource?.toInt()?.let { setTheme(it) }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.zplatform_fragment_main)
        // On recreation the fragment manager restores the existing screen, so launching only on
        // first creation avoids adding it twice.
        if (savedInstanceState == null) {
            sdkLazy.value.launchScreen(
                intent.extras?.getString(
                    "Z_PLATFORM_SCREEN_R_UID"
                ), intent.extras
            )
        }
    }

    /**
     * Re-reads the intent on every access and throws if the extra is absent, so this activity must
     * be started with it.
     */
    override val appId: String get() = intent.extras?.getString("Z_PLATFORM_APP_ID")
        ?: throw Exception("ZPlatformLayoutData should be cached via ZPlatformUIManager")

    override fun getContainerViewId(): Int = R.id.fragment_wrapper

    override fun getDataProvider(): ZPlatformDataProvider = zPlatformSDK.dataProvider
        ?: throw Exception("ZPlatformSDK should be initialized")

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            sdkLazy.value.headlessManager?.setResult(viewModelLazy.value.resultKey, data?.extras)
        }
    }
}
