/*
 * Prepares a screen segment as a headless PlatformFragment, which may be null, and passes results
 * on under an optional request key.
 */
package com.zoho.desk.platform.sdk

import android.os.Bundle
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants.ZPSegmentType
import com.zoho.desk.platform.sdk.v2.ui.fragment.PlatformFragment

interface ZPHeadlessManager {

    fun prepareHeadless(screenId: String, segmentType: ZPSegmentType, itemKey: String? = null, arguments: Bundle? = null): PlatformFragment?

    fun setResult(requestKey: String?, data: Bundle?)
}
