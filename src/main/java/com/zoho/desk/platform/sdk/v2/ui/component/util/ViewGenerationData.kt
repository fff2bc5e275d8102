/*
 * Groups the parent ViewGroup, the item, the prepareData callback and the shared ComponentListener
 * into one value for view creation.
 */
package com.zoho.desk.platform.sdk.v2.ui.component.util

import android.view.ViewGroup
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPItem
import com.zoho.desk.platform.sdk.data.ViewDataItem

/** Parent + item + listener handed to every view creation call. */
data class ViewGenerationData(
    val parent: ViewGroup,
    val item: ZPItem,
    val prepareData: (String, ViewDataItem) -> Unit,
    val componentListener:ComponentListener,
) {
    /**
     * Labels the output ZPViewGenerationData and lists the fields in declaration order.
     */
    override fun toString(): String =
        "ZPViewGenerationData(parent=$parent, item=$item, prepareData=$prepareData, componentListener=$componentListener)"
}
