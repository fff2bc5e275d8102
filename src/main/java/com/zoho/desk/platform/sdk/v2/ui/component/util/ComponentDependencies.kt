/*
 * Open base class that holds the screen provider and an optional fragment manager and lifecycle,
 * which ComponentListener extends.
 */
package com.zoho.desk.platform.sdk.v2.ui.component.util

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import com.zoho.desk.platform.sdk.provider.ScreenProvider

open class ComponentDependencies (
    open val appDataProvider: ScreenProvider,
    open val fragmentManager: FragmentManager?,
    open val lifecycle: Lifecycle?,
){

}
