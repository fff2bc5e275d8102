/*
 * Routes fragment results to a ScreenFragment's view model and handles runtime permission
 * requests. setResultListener registers the request key with the view model and listens for it on
 * the fragment. For a nested fragment, it also installs relays in each ScreenFragment ancestor
 * under a suffixed key, so a result posted higher up is passed down to the child.
 * requestPermissions starts a one-shot launcher, and handlePermissionsResult turns the granted map
 * into results for the event's callback.
 */
package com.zoho.desk.platform.sdk.v2.ui.util

import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.fragment.app.setFragmentResultListener
import com.zoho.desk.platform.binder.core.data.ZPlatformPermissionResult
import com.zoho.desk.platform.sdk.util.PermissionEvent
import com.zoho.desk.platform.sdk.v2.ui.fragment.ScreenFragment
import java.util.UUID

/**
 * Recurses upward. Each ancestor listens on its own parent's manager and re-posts into its
 * childFragmentManager, which is the manager its child listens on. The climb stops at a fragment
 * that is not a child, or whose parent is not a ScreenFragment.
 */
fun propagateResultListener(fragment: ScreenFragment, requestKey: String) {
    if (fragment.isChildFragment()) {
        val parentFragment = fragment.parentFragment as? ScreenFragment
        parentFragment?.let {
            parentFragment.setFragmentResultListener(requestKey) { resultKey, bundle ->
                parentFragment.childFragmentManager.setFragmentResult(resultKey, bundle)
            }
            propagateResultListener(parentFragment, requestKey)
        }
    }
}

/**
 * The view model is the single place results land, whether they arrive under the plain key or the
 * suffixed key.
 */
fun dispatchResultData(fragment: ScreenFragment, requestKey: String, bundle: Bundle?) {
    fragment.viewModel.onResultData(requestKey, bundle)
}

fun setResultListener(fragment: ScreenFragment, requestKey: String) {
    // The key is recorded in the view model before any listener is registered, for both top-level
    // and child fragments.
    fragment.viewModel.addRequestKey(requestKey)
    if (fragment.isChildFragment()) {

        // Results of child fragments are forwarded up through the parents under a suffixed key
        val childRequestKey =
            "$requestKey" + "_Z_PLATFORM_CHILD_FRAGMENT_REQUEST_KEY_SUFFIX"

        // Example: for C inside B inside A with key "k", B relays "k_Z…SUFFIX" from A's child
        // manager into its own child manager, and propagateResultListener makes A do the same one
        // level up.
        val parentFragment = fragment.parentFragment as? ScreenFragment
        parentFragment?.let {
            parentFragment.setFragmentResultListener(childRequestKey) { resultKey, bundle ->
                parentFragment.childFragmentManager.setFragmentResult(resultKey, bundle)
            }
            propagateResultListener(parentFragment, childRequestKey)
        }
        // The suffix is stripped so the view model sees the same key as for a direct result.
        fragment.setFragmentResultListener(childRequestKey) { resultKey, bundle ->
            dispatchResultData(
                fragment,
                resultKey.removeSuffix("_Z_PLATFORM_CHILD_FRAGMENT_REQUEST_KEY_SUFFIX"), bundle
            )
        }
    }
    // The unsuffixed key is always listened for on the fragment's own parent manager, whether or
    // not it is nested.
    fragment.setFragmentResultListener(requestKey) { key, bundle ->
        dispatchResultData(fragment, key, bundle)
    }
}

internal fun requestPermissions(
    fragment : ScreenFragment,
    appPermission: PermissionEvent.RequestPermissionsEvent
) {
    // Each call registers a new launcher on the activity's registry under a unique key, and
    // unregisters it once the result arrives.
    lateinit var requestPermlauncher: ActivityResultLauncher<Array<String>>
    // lateinit is needed because the result callback refers to the launcher before the
    // registration call returns.
    requestPermlauncher =
        fragment.requireActivity().activityResultRegistry.register(
            "z_platform_permission_request_" + UUID.randomUUID(),
            ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            requestPermlauncher.unregister()
            // The launcher is unregistered before the result is handled, so the random-keyed entry
            // does not stay in the activity registry.
            handlePermissionsResult(appPermission, fragment, result)
        }
    requestPermlauncher.launch(appPermission.permissions)
}

/**
 * Builds one entry per permission in the map, pairing its grant flag with the activity's rationale
 * flag. An empty map passes an empty list to the callback.
 */
fun handlePermissionsResult(appPermission: PermissionEvent.RequestPermissionsEvent, fragment: ScreenFragment, result: Map<String, Boolean>) {
    val permissions = mutableListOf<ZPlatformPermissionResult>()

    result.forEach { permission ->
        val showRationale: Boolean =
            ActivityCompat.shouldShowRequestPermissionRationale(
                fragment.requireActivity(),
                permission.key
            )
        permissions.add(
            ZPlatformPermissionResult(
                permission.key,
                permission.value,
                showRationale
            )
        )
    }
    appPermission.callback(permissions)
}
