package com.zoho.desk.platform.sdk.ui.classic

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zoho.desk.platform.proto.ZPlatformUIProto
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentDependencies

/* Stand-ins for the renderer's layout helpers that no file of the first commit holds. */

fun Float.toPixels(context: Context): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, context.resources.displayMetrics)

/** The view of this group (or below) made for the item key uid. */
fun ViewGroup.getViewByUid(uid: String): View? = findViewById(uid.hashCode())

fun createLayoutParams(view: View, size: ZPlatformUIProto.ZPSizeAttribute, parent: ViewGroup?): ViewGroup.LayoutParams =
    ClassicLayoutUtil.createLayoutParams(view, size, parent)

fun applySizeAttribute(view: View, size: ZPlatformUIProto.ZPSizeAttribute) = ClassicLayoutUtil.applySize(view, size)

/** Sizes of the definitions: a value in dp, -1 fills the parent, 0 wraps the content. */
object ClassicLayoutUtil {

    private fun pixels(size: ZPlatformUIProto.ZPSize, context: Context): Int = when {
        size.value < 0f -> ViewGroup.LayoutParams.MATCH_PARENT
        size.value == 0f -> ViewGroup.LayoutParams.WRAP_CONTENT
        else -> size.value.toPixels(context).toInt()
    }

    fun resolveSize(size: ZPlatformUIProto.ZPSizeAttribute, context: Context): Int = pixels(size.width, context)

    fun createLayoutParams(view: View, size: ZPlatformUIProto.ZPSizeAttribute, parent: ViewGroup? = null): ViewGroup.LayoutParams {
        val width = pixels(size.width, view.context)
        val height = pixels(size.height, view.context)
        return when (parent) {
            is LinearLayout -> LinearLayout.LayoutParams(width, height, size.weight)
            is FrameLayout -> FrameLayout.LayoutParams(width, height)
            null -> LinearLayout.LayoutParams(width, height, size.weight)
            else -> ViewGroup.LayoutParams(width, height)
        }
    }

    fun createLayoutParamsFor(view: View, size: ZPlatformUIProto.ZPSizeAttribute, parent: ViewGroup?): ViewGroup.LayoutParams =
        createLayoutParams(view, size, parent)

    fun createSpacerLayoutParams(view: View, size: ZPlatformUIProto.ZPSizeAttribute): ViewGroup.LayoutParams =
        LinearLayout.LayoutParams(
            pixels(size.width, view.context).takeIf { it != ViewGroup.LayoutParams.WRAP_CONTENT } ?: ViewGroup.LayoutParams.MATCH_PARENT,
            pixels(size.height, view.context).takeIf { it != ViewGroup.LayoutParams.WRAP_CONTENT } ?: 1
        )

    /** Hands a fixed width to maxWidth (a label or button then wraps up to it). */
    fun applySizeAttribute(view: View, size: ZPlatformUIProto.ZPSizeAttribute, maxWidth: (Number) -> Unit) {
        if (size.width.value > 0f) maxWidth(size.width.value.toPixels(view.context))
    }

    fun applySize(view: View, size: ZPlatformUIProto.ZPSizeAttribute) {
        if (size.height.value > 0f) view.minimumHeight = size.height.value.toPixels(view.context).toInt()
    }

    fun applyFabSize(fab: FloatingActionButton, size: ZPlatformUIProto.ZPSizeAttribute) {
        if (size.width.value > 0f) fab.customSize = size.width.value.toPixels(fab.context).toInt()
    }
}

/** Applies the style of the definitions (its background colour) to a segment's layout. */
object ClassicViewBinder {
    fun bind(view: View) {
        view.isClickable = true
    }

    fun bind(view: View, dependencies: ComponentDependencies, style: ZPlatformUIProto.ZPItemStyle) {
        style.bgColor.takeIf { it.isNotEmpty() }?.let { view.setBackgroundColor(Color.parseColor(it)) }
    }

    fun bindLayout(view: View, dependencies: ComponentDependencies, style: ZPlatformUIProto.ZPItemStyle) =
        bind(view, dependencies, style)
}

/** Finds the items of the definitions a view is made of. */
object ItemLookup {
    fun findChildren(item: ZPlatformUIProto.ZPItem, dependencies: ComponentDependencies): List<ZPlatformUIProto.ZPItem>? =
        item.itemsList

    /** The pattern of a segment named by patternKey, or its first pattern. */
    fun findItem(segment: ZPlatformUIProto.ZPSegment, dependencies: ComponentDependencies, patternKey: String?): ZPlatformUIProto.ZPItem? =
        segment.patternsList.firstOrNull { it.key == patternKey } ?: segment.patternsList.firstOrNull()

    fun findItem(context: Context, screenProvider: com.zoho.desk.platform.sdk.provider.ScreenProvider, patternKey: String?): ZPlatformUIProto.ZPItem? =
        screenProvider.dataStore.screenList.asSequence().flatMap { it.segmentsList.asSequence() }
            .flatMap { it.patternsList.asSequence() }.firstOrNull { it.key == patternKey }
}
