/*
 * Function object that matches a screen whose rUid equals the one given.
 */
package com.zoho.desk.platform.sdk.provider

import com.zoho.desk.platform.proto.ZPlatformUIProto

class RUidScreenPredicate(private val rUid: String): (ZPlatformUIProto.ZPScreen) -> Boolean {

    override fun invoke(screen: ZPlatformUIProto.ZPScreen): Boolean {
        return screen.rUid == rUid
    }
}
