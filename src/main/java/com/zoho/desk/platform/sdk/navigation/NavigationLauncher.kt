/*
 * Opens a system chooser for an intent through a registered activity launcher, sending its result
 * to a callback built from the caller's function and navigation data. It also checks whether any
 * activity that can handle an intent belongs to a package whose name starts with a given prefix.
 */
package com.zoho.desk.platform.sdk.navigation

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResult
import com.zoho.desk.platform.binder.core.data.ZPlatformNavigationData
import com.zoho.desk.platform.sdk.ActivityLauncher
import com.zoho.desk.platform.sdk.FunctionResultCallback
import java.util.Locale

class NavigationLauncher(val appId: String) {

    fun launchChooser(activityLauncher: ActivityLauncher<Intent,ActivityResult>?, intent: Intent, data: ZPlatformNavigationData, function: (String,Bundle?)->Unit) {
        // With no launcher, nothing is launched and the function is never called.
        if (activityLauncher != null) {
            val chooser = Intent.createChooser(intent, null)
            val callback = ChooserCallback(function,data)
            // The callback is set before launching so that the chooser's result reaches it.
            activityLauncher.callback = FunctionResultCallback(callback)
            activityLauncher.launcher.launch(chooser)
        }
    }

    fun hasPackageActivity(intent: Intent, context: Context, packagePrefix: String): Boolean {
        val apps = context.packageManager.queryIntentActivities(intent, 0)
        for (app in apps) {
            val targetSdk = app.activityInfo.packageName
            // Package names are lowercased before the comparison, so only a lowercase prefix can
            // match.
            if (targetSdk.lowercase(Locale.getDefault()).startsWith(packagePrefix)) {
                return true
            }
        }
        // Also reached when no activity resolves the intent.
        return false
    }

}
