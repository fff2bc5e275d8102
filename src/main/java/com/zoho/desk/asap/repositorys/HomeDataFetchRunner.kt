/*
 * A deferred task that, when run, asks the repository to collect home widgets and passes the
 * caller's callback and false straight through.
 */
package com.zoho.desk.asap.repositorys

import com.zoho.desk.platform.binder.core.data.ZPlatformContentPatternData

internal class HomeDataFetchRunner(
    private val repo: ZDPHomeDataRepo,
    private val callback: Function2<ArrayList<ZPlatformContentPatternData>?, Boolean, Unit>
) : Function0<Unit> {

    override fun invoke() {
        repo.collectWidgets(callback, false)
    }
}
