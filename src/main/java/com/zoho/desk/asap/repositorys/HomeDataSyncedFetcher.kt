/*
 * Sets the repository's refreshing flag before it collects widgets with the given callback, so
 * later sync successes only check tickets again.
 */
package com.zoho.desk.asap.repositorys

import com.zoho.desk.platform.binder.core.data.ZPlatformContentPatternData

internal class HomeDataSyncedFetcher(
    private val repo: ZDPHomeDataRepo,
    private val callback: Function2<ArrayList<ZPlatformContentPatternData>, Boolean, Unit>
) : Function0<Unit> {
    override fun invoke() {
        repo.isRefreshing = true
        repo.collectWidgets(callback, false)
    }
}
