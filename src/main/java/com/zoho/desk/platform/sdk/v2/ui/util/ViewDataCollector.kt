/*
 * Wraps an item callback so that each view data item passed through it is also appended to a list,
 * letting callers replay the items later.
 */
package com.zoho.desk.platform.sdk.v2.ui.util

import com.zoho.desk.platform.binder.core.data.ZPDataItem
import com.zoho.desk.platform.sdk.data.ViewDataItem
import java.util.ArrayList

internal class ViewDataCollector(private val collectedItems: ArrayList<ViewDataItem>, private val itemListener: (String, ZPDataItem) -> Unit):
    (String, ViewDataItem) -> Unit {
    override fun invoke(itemKey: String, data: ViewDataItem) {
            collectedItems.add(data)
            itemListener(itemKey,data)
    }
}
