/*
 * Base layout for list components: it reads the item, component listener, view data and list data
 * from ViewGenerationData once, at construction. bindListView stores the list view and, only when
 * the list data has a handler, passes it on and starts initialization. A successful initialization
 * calls the subclass's renderContent, and a failure is reported.
 */
package com.zoho.desk.platform.sdk.v2.ui.component.listview

import android.view.View
import android.widget.LinearLayout
import com.zoho.desk.platform.binder.core.ZPInitializer
import com.zoho.desk.platform.binder.core.ZPListView
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPItem
import com.zoho.desk.platform.sdk.data.ViewDataItem
import com.zoho.desk.platform.sdk.data.ZPListViewData
import com.zoho.desk.platform.sdk.util.ErrorReporter
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentListener
import com.zoho.desk.platform.sdk.v2.ui.component.util.ViewGenerationData

abstract class ListComponentView(
    val viewGenerationData: ViewGenerationData
) : LinearLayout(viewGenerationData.parent.context) {

    val item: ZPItem = viewGenerationData.item
    val componentListener: ComponentListener = viewGenerationData.componentListener
    /**
     * The cast throws if viewDataFunction returns anything other than a ViewDataItem.
     */
    val zpViewData = componentListener.viewDataFunction(item) as ViewDataItem
    /**
     * This is null when there is no dataSupplier, and then subclasses set up no change observer.
     */
    val listViewData: ZPListViewData? = componentListener.dataSupplier?.invoke()
    var onAttachStateChangeListener: View.OnAttachStateChangeListener? = null
    var zpListView: ZPListView? = zpViewData.listData

    fun bindListView(zpListView: ZPListView?) {
        this.zpListView = zpListView
        // With no handler, initialize is never called here, so this path never triggers
        // renderContent.
        listViewData?.listViewHandler?.let {
            zpListView?.onListViewHandler(it)
            zpListView?.initialize(viewInitializer)
        }
    }

    abstract fun renderContent()

    /**
     * The getter builds a new initializer object each time it is read.
     */
    private val viewInitializer
        get() = object : ZPInitializer {

            override fun success() {
                renderContent()
            }

            override fun failure(message: String) {
                ErrorReporter.report(
                    componentListener.dependencies.appDataProvider,
                    message
                )
            }
        }
}
