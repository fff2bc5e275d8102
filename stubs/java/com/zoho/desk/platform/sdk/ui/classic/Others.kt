package com.zoho.desk.platform.sdk.ui.classic.listview.adapter

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.zoho.desk.platform.binder.core.data.ZPlatformPatternData
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentDependencies

/** Stand-in: an adapter of the older list screens, with the patterns of its rows. */
abstract class ClassicListAdapter(
    val context: Context,
    val dependencies: ComponentDependencies,
    val patterns: List<ZPlatformPatternData>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>()
