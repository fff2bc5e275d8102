package com.zoho.desk.platform.sdk.util

import android.util.Log
import com.zoho.desk.platform.proto.ZPlatformUIProto
import com.zoho.desk.platform.sdk.ZPlatformSDK
import com.zoho.desk.platform.sdk.provider.ScreenProvider

/** Stand-in: the renderer's error log (logcat, when the app's configuration enables logs). */
object ErrorReporter {
    private const val TAG = "ZPlatform"

    fun logError(appId: String, message: String) {
        if (ZPlatformSDK.getConfiguration(appId).enableLogs) Log.e(TAG, message)
    }

    fun report(appId: String, message: String) = logError(appId, message)

    fun report(screenProvider: ScreenProvider, message: String) = logError(screenProvider.appId, message)

    /** Logs an initialize of an SDK already initialized, or another call made before it is. */
    fun reportErrorIfInitialized(appId: String, function: String) {
        val initialized = ZPlatformSDK.getInstance(appId).hasInitialized()
        if (function == "initialize" && initialized) logError(appId, "ZPlatformSDK is already initialized")
        if (function != "initialize" && !initialized) logError(appId, "$function called before ZPlatformSDK is initialized")
    }

    fun findScreen(
        screens: Map<String, ZPlatformUIProto.ZPScreen>,
        predicate: (ZPlatformUIProto.ZPScreen) -> Boolean
    ): ZPlatformUIProto.ZPScreen? = screens.values.firstOrNull(predicate)
}
