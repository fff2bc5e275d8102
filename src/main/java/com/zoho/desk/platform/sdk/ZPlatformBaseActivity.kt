package com.zoho.desk.platform.sdk

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.zoho.desk.platform.binder.core.ZPBaseBinder
import com.zoho.desk.platform.binder.core.data.ZPlatformThemeColorPalette
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants.ZPFontWeightType
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants.ZPScreenType
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants.ZPSegmentType
import com.zoho.desk.platform.sdk.navigation.ZPlatformOnActionListener
import com.zoho.desk.platform.sdk.provider.ZPScreenDataProvider
import com.zoho.desk.platform.sdk.provider.ZPlatformDataProvider
import com.zoho.desk.platform.sdk.ui.fragments.PlatformBaseFragment
import com.zoho.desk.platform.sdk.ui.util.BooleanUtil
import com.zoho.desk.platform.sdk.ui.viewmodel.PlatformViewModel
import com.zoho.desk.platform.sdk.util.ZPUIData

/**
 * Base Activity
 * <p>extended by hosting app</p>
 *
 * @see ZPlatformSDK
 */
abstract class ZPlatformBaseActivity : AppCompatActivity(), ZPlatformOnActionListener {

	private val viewModel: PlatformViewModel by viewModels()

	private var activityLauncher: ActivityLauncher<Intent, ActivityResult>? = null

	/**
	 * Set by inflatePlatformScreen while the SDK is not yet initialized. Read in the getUIData
	 * success callback to replay the deferred launch.
	 */
	internal var needToCallLaunchScreen = false

	/**
	 * App ID used to look up the ZPlatformSDK instance and its configuration.
	 */
	open val appId: String
		get() {
			return "Z_PLATFORM_APP_ID_5e8a5e93-6c9b-4b99-a1ea-979d8fdd8831"
		}

	/**
	 * <p>This function should be implemented and container view ID of the activity should be returned</p>
	 * as it is needed for ZPlatform UI related operations.
	 */
	abstract fun getContainerViewId(): Int

	/**
	 * <p>This function should be implemented and an instance of ZPlatformDataProvider should be provided</p>
	 * as it is needed for ZPlatform operations and providing the data required for it.
	 */
	abstract fun getDataProvider(): ZPlatformDataProvider

	/**
	 * Used to refer the instance of ZPlatformSDK for the app ID provided in base activity.
	 */
	val zPlatformSDK by lazy {
		ZPlatformSDK.getInstance(appId)
	}

	val zPlatformConfiguration by lazy {
		ZPlatformSDK.getConfiguration(appId)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Initialization runs only once per SDK instance. The provider below forwards to the
		// hosting app's data provider and adds the launch replay.
		if (!zPlatformSDK.hasInitialized()) {
			val dataProvider = getDataProvider()
			val screenDataProvider = object :
				ZPScreenDataProvider {

				override fun getUIData(
						onSuccess: (ZPUIData) -> Unit,
						onFail: () -> Unit,
				) {
					dataProvider.getUIData(
						{
							onSuccess(it)
							// The fragment manager must be set before the deferred launch below,
							// since the screen is launched into it.
							zPlatformSDK.setFragmentManager(getFragmentManagerForZPlatformSDK())
							if (needToCallLaunchScreen) {
								// These extra keys must match the ones written in
								// inflatePlatformScreen, or the deferred screen ID and arguments
								// are lost.
								inflatePlatformScreen(
									intent.getStringExtra(
										"Z_PLATFORM_SCREEN_R_UID",
									),
									intent.getBundleExtra("Z_PLATFORM_ARGUMENTS"),
								)
							}
														   },
						onFail,
					)
				}

				override fun onCreateBinder(
						screenRId: String,
						screenType: ZPScreenType,
						module: String,
						bundle: Bundle?,
				): ZPBaseBinder {
					return dataProvider.onCreateBinder(
						screenRId, screenType, module, bundle,
					)
				}

				// A getter, so the container ID is read from the activity on every access.
				override val containerViewId: Int
					get() = getContainerViewId()

				override fun getFont(fontWeight: ZPFontWeightType): Typeface? {
					return dataProvider.getFont(fontWeight)
				}

				override fun getThemeColorPalette(isDarkMode: Boolean): ZPlatformThemeColorPalette? {
					return dataProvider.getThemeColorPalette(isDarkMode)
				}
			}
			zPlatformSDK.initialize(screenDataProvider)
		}
		// While initialization is still running, the fragment manager is set from the getUIData
		// success callback instead.
		if (!zPlatformSDK.hasInitializing()) {
			zPlatformSDK.setFragmentManager(getFragmentManagerForZPlatformSDK())
		}
		activityLauncher = ActivityLauncher(
			this, ActivityResultContracts.StartActivityForResult(), null,
		)
	}

	open fun getFragmentManagerForZPlatformSDK(): FragmentManager = supportFragmentManager

	override fun onDestroy() {
		// Unregistered before destruction so the launcher does not outlive the activity.
		activityLauncher?.resultLauncher?.unregister()
		super.onDestroy()
	}

	fun startActivityForResult(intent: Intent, resultCallback: (ActivityResult) -> Unit) {
		// Does nothing before onCreate, when the launcher is still null.
		activityLauncher?.run {
			// Only one callback is kept, so a new launch replaces the one pending from an earlier
			// launch.
			this.callback = FunctionResultCallback { result -> resultCallback(result) }
			this.resultLauncher.launch(intent)
		}
	}

	/**
	 * Used to inflate a Z-Platform screen.
	 * <ul>
	 *  <li>If the Z-Platform is already initialized, the screen will be launched using the provided arguments.</li>
	 * <li>If the Z-Platform is not yet initialized, the screen launch is deferred until the Z-Platform is fully initialized.
	 *     The provided arguments will be temporarily stored and used once the initialization is completed.</li>
	 * </ul>
	 *
	 * @param screenId - Screen R-UID. (optional)
	 * @param arguments - Arguments to be passed to the target screen if the Z-Platform is already initialized,
	 *               or to be stored temporarily until initialization is complete. (optional)
	 */
	fun inflatePlatformScreen(screenId: String? = null, arguments: Bundle? = null) {
		if (zPlatformSDK.hasInitialized()) {
			zPlatformSDK.launchScreen(screenId, arguments)
		} else {
			// Kept in the activity's intent so the getUIData callback can read them once
			// initialization finishes.
			intent.putExtra("Z_PLATFORM_SCREEN_R_UID", screenId)
			intent.putExtra("Z_PLATFORM_ARGUMENTS", arguments)
		}
		// Recomputed on every call, so a call made after initialization clears a pending deferred
		// launch.
		needToCallLaunchScreen = !zPlatformSDK.hasInitialized()
	}

	fun inflatePlatformWidget(screenId: String, segmentType: ZPSegmentType, itemKey: String? = null, arguments: Bundle? = null) {
		zPlatformSDK.headlessManager?.prepareHeadless(screenId, segmentType, itemKey, arguments)
	}

	private val currentFragment: Fragment?
		get() = supportFragmentManager.findFragmentById(getContainerViewId())

	private val currentBaseFragment: PlatformBaseFragment?
		get() = this.currentFragment as? PlatformBaseFragment

	override fun onBackPressed() {
		val currentFragment = BooleanUtil.findTopFragment(supportFragmentManager)
		// With at most one entry on both back stacks, the top fragment may consume the press.
		// Otherwise, a false result closes the activity.
		if (currentFragment?.backPressedCallback?.isEnabled == true) {
			if (currentFragment.childFragmentManager.backStackEntryCount <= 1 &&
				supportFragmentManager.backStackEntryCount <= 1
			) {
				if (!currentFragment.handleBackPress()) {
					finish()
				}
			} else {
				super.onBackPressed()
			}
		} else if (currentFragment != null && BooleanUtil.getAllFragments(supportFragmentManager).none { it.backPressedCallback.isEnabled }) {
			// When no fragment has an enabled back callback, the press is deferred. The callback
			// forwards any result, then finishes at the root or pops.
			currentFragment.setBackPressCallback { requestKey, result ->
				if (requestKey != null && result != null) {
					currentFragment.setResult(requestKey, result)
				}
				if (supportFragmentManager.backStackEntryCount <= 1) {
					finish()
				} else {
					super.onBackPressed()
				}
			}
		} else if (supportFragmentManager.backStackEntryCount <= 1) {
			finish()
		} else {
			super.onBackPressed()
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// A successful result without data still reports success, with null extras.
		if (resultCode == RESULT_OK) {
			data?.let {
				onActivityResultSuccess(requestCode, it.extras)
			} ?: onActivityResultSuccess(requestCode, null)
		} else {
			onActivityResultFailure(requestCode)
		}
	}

	open fun onActivityResultSuccess(requestCode: Int, data: Bundle?) {}

	open fun onActivityResultFailure(requestCode: Int) {}

	fun setResult(requestKey: String?, data: Bundle?) {
		// Does nothing when the SDK has no screen manager.
		zPlatformSDK.screenManager?.setResult(requestKey, data)
	}
}
