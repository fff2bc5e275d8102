/*
 * Carries the shared state that view creation needs: the screen provider, an optional screen, a
 * coroutine scope, a function from item to view data, an action callback, and optional suppliers
 * and callbacks. It passes the provider, fragment manager and lifecycle up to
 * ComponentDependencies, so it fits wherever those are expected. The view-binding code reads it
 * from a view's tag and sends tap and long-press actions through proceedDoPerform. copy builds a
 * new instance with chosen fields replaced.
 */
package com.zoho.desk.platform.sdk.v2.ui.component.util

import android.os.Bundle
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScope
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPItem
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPScreen
import com.zoho.desk.platform.sdk.data.ActionData
import com.zoho.desk.platform.sdk.data.ViewDataItem
import com.zoho.desk.platform.sdk.data.ZPListViewData
import com.zoho.desk.platform.sdk.data.ZPWebViewData
import com.zoho.desk.platform.sdk.provider.ScreenProvider
import com.zoho.desk.platform.sdk.v2.ui.fragment.ScreenFragment

/**
 * Single object carrying the shared state needed while creating views.
 *
 * prepareData is NOT stored here;
 * it is passed explicitly in ViewGenerationData.
 */
class ComponentListener(
    appDataProvider: ScreenProvider,
    var screen: ZPScreen? = null,
    val lifecycleScope: LifecycleCoroutineScope,
    val getViewData: (ZPItem) -> ViewDataItem,
    val proceedDoPerform: (ActionData) -> Unit,
    val bundle: Bundle? = null,
    val dataSupplier: (() -> ZPListViewData)? = null,
    val stateSupplier: (() -> ZPWebViewData)? = null,
    fragmentManager: FragmentManager? = null,
    lifecycle: Lifecycle? = null,
    val onKeyChanged         : ((String) -> Unit)? = null,
    val onFragmentRequested  : ((String, Bundle) -> ScreenFragment)? = null
    ): ComponentDependencies(appDataProvider,fragmentManager,lifecycle) {
    /**
     * Both this and componentDependencies return this same object, typed as its base class.
     */
    val dependencies: ComponentDependencies get() = this
    val componentDependencies: ComponentDependencies get() = this
    val screenProvider: ScreenProvider get() = appDataProvider
    /**
     * Returns the same function as getViewData, under another name.
     */
    val viewDataFunction: (ZPItem) -> ViewDataItem get() = getViewData

    /**
     * Each parameter defaults to this instance's current value, so copy(screen = s) changes only
     * the screen. The callbacks and the bundle are handed over as the same objects, so both
     * instances share them. screen is a var, so setting it later on one instance leaves the other
     * unchanged.
     */
    fun copy(
        appDataProvider: ScreenProvider = this.appDataProvider,
        screen: ZPScreen? = this.screen,
        lifecycleScope: LifecycleCoroutineScope = this.lifecycleScope,
        getViewData: (ZPItem) -> ViewDataItem = this.getViewData,
        proceedDoPerform: (ActionData) -> Unit = this.proceedDoPerform,
        bundle: Bundle? = this.bundle,
        dataSupplier: (() -> ZPListViewData)? = this.dataSupplier,
        stateSupplier: (() -> ZPWebViewData)? = this.stateSupplier,
        fragmentManager: FragmentManager? = this.fragmentManager,
        lifecycle: Lifecycle? = this.lifecycle,
        onKeyChanged: ((String) -> Unit)? = this.onKeyChanged,
        onFragmentRequested: ((String, Bundle) -> ScreenFragment)? = this.onFragmentRequested
    ): ComponentListener = ComponentListener(
        appDataProvider,
        screen,
        lifecycleScope,
        getViewData,
        proceedDoPerform,
        bundle,
        dataSupplier,
        stateSupplier,
        fragmentManager,
        lifecycle,
        onKeyChanged,
        onFragmentRequested
    )
}
