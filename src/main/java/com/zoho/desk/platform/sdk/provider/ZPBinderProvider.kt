/*
 * Contract for creating a binder for a screen from its rUid, screen type, module and optional
 * arguments, as ScreenProvider requests it.
 */
package com.zoho.desk.platform.sdk.provider

import android.os.Bundle
import com.zoho.desk.platform.binder.core.ZPBaseBinder
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants

interface ZPBinderProvider {
    fun onCreateBinder(
        screenRId: String,
        screenType: ZPlatformUIProtoConstants.ZPScreenType,
        module: String,
        arguments: Bundle?,
    ): ZPBaseBinder
}
