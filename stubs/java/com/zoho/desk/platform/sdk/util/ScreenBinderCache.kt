package com.zoho.desk.platform.sdk.util

import android.os.Bundle
import com.zoho.desk.platform.binder.core.ZPBaseBinder
import com.zoho.desk.platform.proto.ZPlatformUIProto

/** Stand-in: the binders of the open screens, kept per fragment host so a recreated screen reuses its binder. */
class ScreenBinderCache(private val factory: (ZPlatformUIProto.ZPScreen, Bundle?) -> ZPBaseBinder) {
    val binders = HashMap<Any?, ZPBaseBinder>()

    fun createBinder(screen: ZPlatformUIProto.ZPScreen, arguments: Bundle?): ZPBaseBinder = factory(screen, arguments)
}
