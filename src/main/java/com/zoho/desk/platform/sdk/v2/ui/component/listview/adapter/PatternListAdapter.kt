/*
 * Adapter whose view types are indices into the keys of a fixed pattern list. Each row's render
 * result is matched against those keys, and createItemViewHolder turns the index back into the key
 * it hands to a new ItemViewHolder.
 */
package com.zoho.desk.platform.sdk.v2.ui.component.listview.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zoho.desk.platform.binder.core.ZPListView
import com.zoho.desk.platform.binder.core.ZPRender
import com.zoho.desk.platform.binder.core.ZPUIInstance
import com.zoho.desk.platform.proto.ZPlatformUIProto
import com.zoho.desk.platform.sdk.ui.classic.screens.ClassicViewFactory
import com.zoho.desk.platform.sdk.v2.ui.component.listview.adapter.viewholder.ItemViewHolder
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentListener

class PatternListAdapter(
    identifier: String,
    listView: ZPListView,
    private val patternList: List<ZPlatformUIProto.ZPItem>,
    private val componentListener: ComponentListener
) : PaginatedListAdapter(listView, identifier) {

    private val patternKeys = patternList.map { item -> item.key }

    override fun getItemViewType(position: Int): Int {
        val superViewType = super.getItemViewType(position)
        // A loading row type from the base class takes precedence over the pattern lookup.
        if (superViewType != RecyclerView.NO_POSITION) {
            return superViewType
        }
        when (val render = listView.render(ZPUIInstance.List(position))) {
            is ZPRender.Render -> {
                // If keys repeat, indexOf returns the first match, so duplicate keys share one
                // view type.
                if (render.patternKey in patternKeys) {
                    return patternKeys.indexOf(render.patternKey)
                }
            }

            else -> Unit
        }
        // Rows without a Render result, or whose key is not in the list, get -1.
        // createItemViewHolder maps -1 to a null patternKey.
        return RecyclerView.NO_POSITION
    }

    override fun createItemViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val patternKey: String? = if (viewType in patternKeys.indices) patternKeys[viewType] else null
        return ItemViewHolder(
            identifier,
            ClassicViewFactory.create(parent.context),
            listView,
            patternList,
            componentListener,
            patternKey
        )
    }
}
