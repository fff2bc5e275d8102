package com.zoho.desk.platform.sdk.v2.ui.component.listview.adapter.viewholder

import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.zoho.desk.platform.binder.core.ZPListItemDataSource
import com.zoho.desk.platform.binder.core.ZPListView
import com.zoho.desk.platform.binder.core.data.ZPDataItem
import com.zoho.desk.platform.proto.ZPlatformUIProto
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentListener
import com.zoho.desk.platform.sdk.v2.ui.component.util.ViewGenerationData
import com.zoho.desk.platform.sdk.v2.ui.component.util.ViewGenerator

/* Stand-ins for the list rows the list adapters name (no file of the first commit holds them). */

abstract class BaseItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    abstract fun bind(position: Int, payloads: List<Any>?)
}

/**
 * A row of a list: asks the list binder for the row's data (prepareListViewData) and draws the
 * pattern patternKey with it; the actions of its views carry the row's position.
 */
class ItemViewHolder(
    private val identifier: String,
    private val container: ViewGroup,
    private val listView: ZPListView,
    private val patternList: List<ZPlatformUIProto.ZPItem>,
    private val componentListener: ComponentListener,
    private val patternKey: String?
) : BaseItemViewHolder(container) {

    override fun bind(position: Int, payloads: List<Any>?) {
        listView.prepareListViewData(ZPListItemDataSource(position, identifier) { filler ->
            container.removeAllViews()
            val pattern = patternList.firstOrNull { it.key == patternKey } ?: patternList.firstOrNull()
            pattern?.let {
                val rowListener = componentListener.copy(proceedDoPerform = { actionData ->
                    actionData.actionHandler.listPosition = position
                    componentListener.proceedDoPerform(actionData)
                })
                ViewGenerator.generateView(ViewGenerationData(container, it, { key, data -> filler(key, data) }, rowListener))
            }
        })
    }
}

/** The row shown at the end of a list while its next page loads. */
class LoadingViewHolder(container: ViewGroup) : BaseItemViewHolder(container) {
    init {
        container.addView(ProgressBar(container.context))
    }

    override fun bind(position: Int, payloads: List<Any>?) = Unit
}

/** A chip of a chip list: its container and pattern. */
class ChipItemViewHolder(
    val container: ViewGroup,
    val listView: ZPListView,
    viewGenerationData: ViewGenerationData,
    val patternKey: String?
) {
    val viewGenerationData: ViewGenerationData = viewGenerationData.copy(
        parent = container,
        item = viewGenerationData.item.itemsList.firstOrNull { it.key == patternKey }
            ?: viewGenerationData.item.itemsList.firstOrNull() ?: viewGenerationData.item
    )
}

/** Draws a chip's pattern with the data the list binder fills in. */
class ChipItemDataCallback(private val holder: ChipItemViewHolder, private val position: Int) :
    ((String, ZPDataItem) -> Unit) -> Unit {
    override fun invoke(filler: (String, ZPDataItem) -> Unit) {
        holder.container.removeAllViews()
        ViewGenerator.generateView(holder.viewGenerationData.copy(prepareData = { key, data -> filler(key, data) }))
    }
}
