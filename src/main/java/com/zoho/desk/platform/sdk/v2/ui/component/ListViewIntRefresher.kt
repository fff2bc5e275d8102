package com.zoho.desk.platform.sdk.v2.ui.component

import com.zoho.desk.platform.sdk.v2.ui.component.listview.ListComponentView
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentBinder

// Rebinds the list component when an int value changes.
class ListViewIntRefresher(val component: ListComponentView) : Function1<Int?, Unit> {
    /**
     * The int is ignored; rebinding reads the component's own item, listener and view data.
     */
    override fun invoke(p1: Int?) {
        ComponentBinder.bind(component, component.item, component.componentListener, component.zpViewData)

    }
}
