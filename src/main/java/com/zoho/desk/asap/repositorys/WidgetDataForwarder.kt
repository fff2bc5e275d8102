/*
 * Lets a one-argument widget callback be used where a two-argument one is expected: it passes the
 * widget list on unchanged and drops the boolean result.
 */
package com.zoho.desk.asap.repositorys

import com.zoho.desk.platform.binder.core.data.ZPlatformContentPatternData

internal class WidgetDataForwarder(
    private val callback: Function1<ArrayList<ZPlatformContentPatternData>?, Unit>
) : Function2<ArrayList<ZPlatformContentPatternData>, Boolean, Unit> {

    override fun invoke(data: ArrayList<ZPlatformContentPatternData>, result: Boolean) {
        callback(data)
    }
}
