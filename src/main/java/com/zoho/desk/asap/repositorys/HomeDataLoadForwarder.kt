/*
 * A deferred task that collects home widgets and wraps the callback in WidgetDataForwarder, so a
 * one-argument callback gets only the widget list.
 */
package com.zoho.desk.asap.repositorys

import com.zoho.desk.platform.binder.core.data.ZPlatformContentPatternData

internal class HomeDataLoadForwarder(
    private val repo: ZDPHomeDataRepo,
    private val callback: Function1<ArrayList<ZPlatformContentPatternData>?, Unit>
) : Function0<Unit> {

    override fun invoke() {
        repo.collectWidgets(WidgetDataForwarder(callback), false)
    }
}
