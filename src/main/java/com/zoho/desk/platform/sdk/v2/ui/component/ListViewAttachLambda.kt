/*
 * Adapts a ZPListView callback to ListComponentView.bindListView, forwarding each list view it
 * receives to the captured component.
 */
package com.zoho.desk.platform.sdk.v2.ui.component

import com.zoho.desk.platform.binder.core.ZPListView
import com.zoho.desk.platform.sdk.v2.ui.component.listview.ListComponentView

class ListViewAttachLambda(val component: ListComponentView) : Function1<ZPListView, Unit> {
    override fun invoke(p1: ZPListView) {
        component.bindListView(p1)
    }
}
