package com.zoho.desk.platform.sdk

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract

/* Stand-ins for the renderer's launch helpers that no file of the first commit holds. */

/** Registers one result launcher on the activity; the result goes to the callback set last. */
class ActivityLauncher<I, O>(
    activity: ComponentActivity,
    contract: ActivityResultContract<I, O>,
    var callback: ActivityResultCallback<O>?
) {
    val resultLauncher: ActivityResultLauncher<I> =
        activity.registerForActivityResult(contract) { result -> callback?.onActivityResult(result) }

    val launcher: ActivityResultLauncher<I> get() = resultLauncher
}

class FunctionResultCallback<O>(private val function: (O) -> Unit) : ActivityResultCallback<O> {
    override fun onActivityResult(result: O) = function(result)
}

/** Opens screens in their own activity (ZPlatformMainActivity) and passes results back to them. */
interface ZPScreenManager : ZPHeadlessManager {
    fun launchScreen(context: Context, screenId: String?, arguments: Bundle?)
}
