/*
 * Gathers, in one data class, the callbacks and bridges used while a screen is built: action,
 * content-action and navigation handlers, utility and input bridges, an argument supplier, an item
 * view factory, and listeners for list data, map views, screen type, LiveData observation and
 * fragment creation. The provider, fragment manager and lifecycle are passed up to
 * ComponentDependencies. Every other field is a nullable var that defaults to null, so each can be
 * set after construction and callers must cope with a missing callback.
 */
package com.zoho.desk.platform.sdk.ui.classic

import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import com.zoho.desk.platform.binder.core.ZPlatformListDataBridge
import com.zoho.desk.platform.binder.core.action.ZPlatformInputActionBridge
import com.zoho.desk.platform.binder.core.action.ZPlatformUtilityBridge
import com.zoho.desk.platform.binder.core.data.ZPlatformContentPatternData
import com.zoho.desk.platform.binder.core.data.ZPlatformPatternData
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPAction
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPItem
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants.ZPScreenType
import com.zoho.desk.platform.sdk.provider.ScreenProvider
import com.zoho.desk.platform.sdk.ui.classic.mapview.MapViewConfig
import com.zoho.desk.platform.sdk.ui.fragments.PlatformFragmentFactory
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentDependencies

/**
 * As a data class, equals and copy cover the lambdas by reference, so a copy shares the same
 * callback objects; itemViewFactory receives the config itself so a factory can reach the other
 * callbacks.
 */
data class PlatformListConfig(
    override val appDataProvider: ScreenProvider,
    var onAction: ((ZPAction, ZPlatformPatternData) -> Unit)? = null,
    var onContentAction: ((ZPAction, ZPlatformContentPatternData) -> Unit)? = null,
    var onNavigate: ((String) -> Unit)? = null,
    var utilityBridge: ZPlatformUtilityBridge? = null,
    var inputActionBridge: ZPlatformInputActionBridge? = null,
    var argumentsProvider: (() -> Bundle)? = null,
    var itemViewFactory: ((ZPItem, PlatformListConfig) -> View?)? = null,
    var listDataListener: ((ZPlatformListDataBridge) -> Unit)? = null,
    var mapViewListener: ((MapViewConfig) -> Unit)? = null,
    var screenTypeProvider: (() -> ZPScreenType?)? = null,
    var liveDataObserver: ((Pair<LiveData<Any?>, (Any?) -> Unit>) -> Unit)? = null,
    override val fragmentManager: FragmentManager? = null,
    override val lifecycle: Lifecycle? = null,
    var fragmentFactory: ((String, Bundle) -> PlatformFragmentFactory?)? = null
) : ComponentDependencies(appDataProvider, fragmentManager, lifecycle)
