/*
 * Calls a key callback with the key stored on the UI item and the given view data, so callers pass
 * the item rather than extracting its key.
 */
package com.zoho.desk.platform.sdk.v2.ui.component

import com.zoho.desk.platform.proto.ZPlatformUIProto
import com.zoho.desk.platform.sdk.data.ViewDataItem

internal object ItemKeyInvoker {
    @JvmStatic
    fun invokeWithKey(
        item: ZPlatformUIProto.ZPItem,
        keyName: String,
        key: (String, ViewDataItem) -> Unit,
        data: ViewDataItem
    ) {
        key.invoke(item.key, data)
    }
}
