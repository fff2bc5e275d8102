/*
 * Builds an Android view tree from ZPlatformUIProto item descriptions by choosing a concrete
 * widget for each item type and attaching it to the parent carried in ViewGenerationData.
 * generateView and addChildren call each other, so containers such as vStack, zStack and
 * scrollView add their own view first and then generate every child with a copy of the generation
 * data whose parent points at that container. Each leaf or container gets its view data from the
 * shared componentListener and is wired through bindEvents to small handler objects that update
 * tag, visibility and bound values. Each branch's last step passes the item key and its view data
 * to prepareData.
 */
package com.zoho.desk.platform.sdk.v2.ui.component.util

import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zoho.desk.platform.proto.ZPlatformUIProto
import com.zoho.desk.platform.sdk.ui.classic.ClassicLayoutUtil
import com.zoho.desk.platform.sdk.ui.classic.ItemLookup
import com.zoho.desk.platform.sdk.ui.classic.customviews.ScrollStateView
import com.zoho.desk.platform.sdk.ui.classic.screens.ClassicScreenHelper
import com.zoho.desk.platform.sdk.v2.ui.component.ButtonIntegerItemBinder
import com.zoho.desk.platform.sdk.v2.ui.component.ButtonItemBinder
import com.zoho.desk.platform.sdk.v2.ui.component.ButtonMaxWidthSetter
import com.zoho.desk.platform.sdk.v2.ui.component.ButtonTagSetter
import com.zoho.desk.platform.sdk.v2.ui.component.ButtonTextSetter
import com.zoho.desk.platform.sdk.v2.ui.component.ButtonVisibilityToggle
import com.zoho.desk.platform.sdk.v2.ui.component.ConstraintBindIntLambda
import com.zoho.desk.platform.sdk.v2.ui.component.ConstraintBindStringLambda
import com.zoho.desk.platform.sdk.v2.ui.component.ClassicConditionalValueCallback
import com.zoho.desk.platform.sdk.v2.ui.component.ClassicDataColorCallback
import com.zoho.desk.platform.sdk.v2.ui.component.FabTagSetter
import com.zoho.desk.platform.sdk.v2.ui.component.FabVisibilityToggle
import com.zoho.desk.platform.sdk.v2.ui.component.ImageBindIntLambda
import com.zoho.desk.platform.sdk.v2.ui.component.ImageBindStringLambda
import com.zoho.desk.platform.sdk.v2.ui.component.ImageBindingAction
import com.zoho.desk.platform.sdk.v2.ui.component.ImageConditionalValueCallback
import com.zoho.desk.platform.sdk.v2.ui.component.ImageDataColorCallback
import com.zoho.desk.platform.sdk.v2.ui.component.ImagePlaceholderLambda
import com.zoho.desk.platform.sdk.v2.ui.component.ImageTagLambda
import com.zoho.desk.platform.sdk.v2.ui.component.ImageVisibilityLambda
import com.zoho.desk.platform.sdk.v2.ui.component.LayoutDataBinder
import com.zoho.desk.platform.sdk.v2.ui.component.LayoutItemBinder
import com.zoho.desk.platform.sdk.v2.ui.component.LayoutTagSetter
import com.zoho.desk.platform.sdk.v2.ui.component.LayoutVisibilityToggle
import com.zoho.desk.platform.sdk.v2.ui.component.LayoutVisibilitySetter
import com.zoho.desk.platform.sdk.v2.ui.component.ListViewAttachLambda
import com.zoho.desk.platform.sdk.v2.ui.component.ListViewIntRefresher
import com.zoho.desk.platform.sdk.v2.ui.component.ListViewStringRefresher
import com.zoho.desk.platform.sdk.v2.ui.component.PlaceholderClickLambda
import com.zoho.desk.platform.sdk.v2.ui.component.ProgressBarIntegerBinder
import com.zoho.desk.platform.sdk.v2.ui.component.ProgressBarItemBinder
import com.zoho.desk.platform.sdk.v2.ui.component.ProgressBarTagSetter
import com.zoho.desk.platform.sdk.v2.ui.component.ProgressBarVisibilityToggle
import com.zoho.desk.platform.sdk.v2.ui.component.ProgressBindIntLambda
import com.zoho.desk.platform.sdk.v2.ui.component.ProgressBindStringLambda
import com.zoho.desk.platform.sdk.v2.ui.component.ProgressSyncLambda
import com.zoho.desk.platform.sdk.v2.ui.component.ProgressTagLambda
import com.zoho.desk.platform.sdk.v2.ui.component.ProgressVisibilityLambda
import com.zoho.desk.platform.sdk.v2.ui.component.SetClassicViewTagAction
import com.zoho.desk.platform.sdk.v2.ui.component.SetClassicVisibilityAction
import com.zoho.desk.platform.sdk.v2.ui.component.SetImageViewTagAction
import com.zoho.desk.platform.sdk.v2.ui.component.SetImageVisibilityAction
import com.zoho.desk.platform.sdk.v2.ui.component.TextViewIntegerBinder
import com.zoho.desk.platform.sdk.v2.ui.component.TextViewItemBinder
import com.zoho.desk.platform.sdk.v2.ui.component.TextViewSizeSetter
import com.zoho.desk.platform.sdk.v2.ui.component.TextViewTagSetter
import com.zoho.desk.platform.sdk.v2.ui.component.TextViewTextSetter
import com.zoho.desk.platform.sdk.v2.ui.component.TextViewVisibilityToggle
import com.zoho.desk.platform.sdk.v2.ui.component.ViewIntegerBinder
import com.zoho.desk.platform.sdk.v2.ui.component.ViewItemBinder
import com.zoho.desk.platform.sdk.v2.ui.component.ViewTagSetterAction
import com.zoho.desk.platform.sdk.v2.ui.component.ConstraintChildInitializer
import com.zoho.desk.platform.sdk.v2.ui.component.ConstraintLayoutTagSetter
import com.zoho.desk.platform.sdk.v2.ui.component.ConstraintLayoutVisibilityToggle
import com.zoho.desk.platform.sdk.v2.ui.component.FabItemBinder
import com.zoho.desk.platform.sdk.v2.ui.component.FabTextSetter
import com.zoho.desk.platform.sdk.v2.ui.component.HStackGenerator
import com.zoho.desk.platform.sdk.v2.ui.component.WebViewGenerator
import com.zoho.desk.platform.sdk.v2.ui.component.ListViewTagSetter
import com.zoho.desk.platform.sdk.v2.ui.component.ListViewVisibilityToggle
import com.zoho.desk.platform.sdk.v2.ui.component.imageView.ImageComponentView
import com.zoho.desk.platform.sdk.v2.ui.component.listview.ChipListComponent
import com.zoho.desk.platform.sdk.v2.ui.component.listview.RecyclerListComponent

/**
 * Stateless holder for the generation functions; everything a call needs arrives through
 * ViewGenerationData, so calls on different parents do not share state here.
 */
object ViewGenerator {

/**
 * Generates every child of the item in viewGenerationData into this ViewGroup in the order
 * ItemLookup returns them, looking children up against the listener's dependencies rather than
 * reading them straight from the item.
 */
fun ViewGroup.addChildren(
    viewGenerationData: ViewGenerationData,
    childListener: ((ZPlatformUIProto.ZPItem) -> Unit)? = null
) {
    // A null result means no children, and the safe call below then adds nothing and never calls
    // childListener.
    val childList = ItemLookup.findChildren(
        viewGenerationData.item,
        viewGenerationData.componentListener.dependencies
    )
    childList?.forEach { child ->
        generateView(viewGenerationData.copy(parent = this, item = child))
        // Runs after generateView has finished for this child, so by then the child's view, when
        // its branch creates one, has already been added to this ViewGroup.
        childListener?.invoke(child)
    }
}

/**
 * Creates the view for one item, adds it to parent, binds its actions and data events, and
 * recurses into children for container types; hStack and webView are handed to their own
 * generators.
 */
fun generateView(viewGenerationData: ViewGenerationData) {
    // Inside this block item, parent, componentListener and prepareData are properties of
    // viewGenerationData; inside a let lambda "this" still means viewGenerationData, while "it" is
    // the new view.
    with(viewGenerationData) {

    // The when is a statement with no else branch, so an item type not listed below produces no
    // view and no prepareData call.
    when (item.itemType) {
        ZPlatformUIProto.ZPItemType.label -> {
            TextView(parent.context).let {
                // The view id comes from the key's hashCode, so the same key yields the same id
                // each time the tree is built; a key "title" always maps to "title".hashCode().
                it.id = item.key.hashCode()
                it.layoutParams = ClassicLayoutUtil.createLayoutParamsFor(it, item.itemSizeAttribute, parent)
                it.apply {
                    // Text too long for the width is cut at the end with an ellipsis instead of
                    // wrapping past the size the item allows.
                    ellipsize = TextUtils.TruncateAt.END
                }
                ClassicLayoutUtil.applySizeAttribute(it, item.itemSizeAttribute, TextViewSizeSetter(it))
                // The listener is stored as the view tag so code holding only the view can reach
                // it; TextViewTagSetter receives the view too and may replace this tag later.
                it.tag = componentListener
                it.bindActions(item.actionsList)
                // Fetched before bindEvents so that the same data object is handed to the binders
                // and then to prepareData.
                val data = componentListener.getViewData(item)
                parent.addView(it)
                // The handlers are positional, so null fills an unused slot and keeps later
                // handlers, such as TextViewTextSetter, in their expected position.
                it.bindEvents(
                    componentListener.lifecycleScope,
                    zpViewData = data,
                    TextViewTagSetter(it),
                    TextViewVisibilityToggle(it),
                    TextViewItemBinder(it, item, componentListener, data),
                    TextViewIntegerBinder(it, item, componentListener, data),
                    null,
                    TextViewTextSetter(it)
                )
                // Called after binding, so whoever receives the data gets it with the view's
                // handlers already attached.
                prepareData.invoke(item.key, data)
            }
        }


        ZPlatformUIProto.ZPItemType.button -> {
            // The safe calls make a missing style or buttonStyle compare as null, which is never
            // fab, so such buttons fall through to the plain Button path.
            val isFab =
                this.item.style?.buttonStyle?.buttonType == ZPlatformUIProto.ZPButtonStyle.ZPButtonType.fab
            if (isFab) {
                FloatingActionButton(parent.context).let {
                    it.id = item.key.hashCode()
                    // The FAB path uses createLayoutParams and applyFabSize instead of
                    // createLayoutParamsFor and applySizeAttribute, which the other widgets here
                    // use.
                    it.layoutParams = ClassicLayoutUtil.createLayoutParams(it, item.itemSizeAttribute, parent)
                    ClassicLayoutUtil.applyFabSize(it, item.itemSizeAttribute)
                    it.tag = componentListener
                    it.bindActions(item.actionsList)
                    val data = componentListener.getViewData(item)
                    parent.addView(it)
                    // Only four handler slots are filled for the FAB; the three nulls keep
                    // FabTextSetter in the same slot the plain button uses for ButtonTextSetter.
                    it.bindEvents(
                        componentListener.lifecycleScope,
                        zpViewData = data,
                        FabTagSetter(it),
                        FabVisibilityToggle(it),
                        FabItemBinder(it, item, componentListener, data),
                        null,
                        null,
                        null,
                        FabTextSetter(it)
                    )
                    prepareData.invoke(item.key, data)
                }
            } else {
                Button(parent.context).let {
                    it.id = item.key.hashCode()
                    it.layoutParams = ClassicLayoutUtil.createLayoutParamsFor(it, item.itemSizeAttribute, parent)

                    it.apply {
                        // Gravity is cleared so the button's text is not centred by the platform's
                        // default Button style.
                        gravity = Gravity.NO_GRAVITY
                        ellipsize = TextUtils.TruncateAt.END
                    }
                    // Size limits for the button go through ButtonMaxWidthSetter, so width limits
                    // from itemSizeAttribute become a maximum width, not a fixed one.
                    ClassicLayoutUtil.applySizeAttribute(it, item.itemSizeAttribute, ButtonMaxWidthSetter(it))
                    it.tag = componentListener
                    it.bindActions(item.actionsList)
                    val data = componentListener.getViewData(item)
                    parent.addView(it)
                    it.bindEvents(
                        componentListener.lifecycleScope,
                        zpViewData = data,
                        ButtonTagSetter(it),
                        ButtonVisibilityToggle(it),
                        ButtonItemBinder(it, item, componentListener, data),
                        ButtonIntegerItemBinder(it, item, componentListener, data),
                        null,
                        ButtonTextSetter(it)
                    )
                    prepareData.invoke(item.key, data)
                }
            }
        }

        // Icon items and both bar-button types share one ImageView path; they differ only in the
        // item data passed to the handlers.
        ZPlatformUIProto.ZPItemType.iconView,
        ZPlatformUIProto.ZPItemType.rightBarButton,
        ZPlatformUIProto.ZPItemType.leftBarButton -> {
            ImageView(parent.context).let {
                it.id = item.key.hashCode()
                it.layoutParams = ClassicLayoutUtil.createLayoutParamsFor(it, item.itemSizeAttribute, parent)
                it.tag = componentListener
                it.bindActions(item.actionsList)
                val data = componentListener.getViewData(item)
                parent.addView(it)
                it.bindEvents(
                    componentListener.lifecycleScope,
                    zpViewData = data,
                    ImageTagLambda(it),
                    ImageVisibilityLambda(it),
                    ImageBindStringLambda(it, item, componentListener, data),
                    ImageBindIntLambda(it, item, componentListener, data),
                    null,
                    PlaceholderClickLambda(it, item, this),
                    ImagePlaceholderLambda(it, item)
                )
                prepareData.invoke(item.key, data)
            }
        }

        ZPlatformUIProto.ZPItemType.hStack -> {
            // hStack construction, including its children and bindings, is left entirely to
            // HStackGenerator; nothing from this branch runs for it.
            HStackGenerator.generateView(this)
        }

        ZPlatformUIProto.ZPItemType.vStack -> {
            LinearLayout(parent.context).let {
                it.id = item.key.hashCode()
                it.orientation = LinearLayout.VERTICAL
                it.layoutParams = ClassicLayoutUtil.createLayoutParamsFor(it, item.itemSizeAttribute, parent)
                // The layout is attached to its parent before its children are generated, and each
                // child is built with this layout as its parent.
                parent.addView(it)
                it.addChildren(this)
                // Tag and actions are set only after all children exist, so the whole subtree is
                // in place before this container's own actions are bound.
                it.tag = componentListener
                it.bindActions(item.actionsList)
                val data = componentListener.getViewData(item)
                // The container binds its children first and only then calls getViewData for
                // itself, unlike the leaf branches, which fetch data before adding the view.
                it.bindEvents(
                    componentListener.lifecycleScope,
                    zpViewData = data,
                    LayoutTagSetter(it),
                    LayoutVisibilityToggle(it),
                    LayoutItemBinder(it, item, componentListener, data),
                    null,
                    null,
                    LayoutDataBinder(it, item, componentListener, data)
                )
                prepareData.invoke(item.key, data)
            }
        }

        ZPlatformUIProto.ZPItemType.zStack -> {
            // Inside apply "this" is the ConstraintLayout, which is why item and parent are read
            // through viewGenerationData explicitly here.
            val layout = ConstraintLayout(parent.context).apply {
                id = viewGenerationData.item.key.hashCode()
                layoutParams = ClassicLayoutUtil.createLayoutParamsFor(
                    this,
                    viewGenerationData.item.itemSizeAttribute,
                    viewGenerationData.parent
                )
            }
            parent.addView(layout)
            // ConstraintChildInitializer(layout) is passed as the per-child callback, so it runs
            // once per child after that child has been generated into this layout.
            layout.addChildren(this, ConstraintChildInitializer(layout))
            layout.tag = componentListener
            layout.bindActions(item.actionsList)
            val data = componentListener.getViewData(item)
            layout.bindEvents(
                componentListener.lifecycleScope,
                zpViewData = data,
                ConstraintLayoutTagSetter(layout),
                ConstraintLayoutVisibilityToggle(layout),
                ConstraintBindStringLambda(layout, item, componentListener, data),
                ConstraintBindIntLambda(layout, item, componentListener, data)
            )
            prepareData.invoke(item.key, data)
        }

        ZPlatformUIProto.ZPItemType.loader -> {
            // Built with the default progressBarStyle attribute; no bindActions call is made for
            // loaders, so item actions are not attached to this view.
            ProgressBar(parent.context, null, android.R.attr.progressBarStyle).let { bar ->
                bar.id = item.key.hashCode()
                bar.layoutParams =
                    ClassicLayoutUtil.createLayoutParamsFor(bar, item.itemSizeAttribute, parent)
                parent.addView(bar)
                bar.tag = componentListener
                val data = componentListener.getViewData(item)
                bar.bindEvents(
                    componentListener.lifecycleScope,
                    zpViewData = data,
                    ProgressBarTagSetter(bar),
                    ProgressBarVisibilityToggle(bar),
                    ProgressBarItemBinder(bar, item, componentListener, data),
                    ProgressBarIntegerBinder(bar, item, componentListener, data)
                )
                prepareData.invoke(item.key, data)
            }
        }

        ZPlatformUIProto.ZPItemType.progressView -> {
            // Same wiring as the loader but with the horizontal style attribute, plus
            // ProgressSyncLambda in the eighth handler slot.
            ProgressBar(
                parent.context,
                null,
                android.R.attr.progressBarStyleHorizontal
            ).let { bar ->
                bar.id = item.key.hashCode()
                bar.layoutParams =
                    ClassicLayoutUtil.createLayoutParamsFor(bar, item.itemSizeAttribute, parent)
                parent.addView(bar)
                bar.tag = componentListener
                val data = componentListener.getViewData(item)
                bar.bindEvents(
                    componentListener.lifecycleScope,
                    zpViewData = data,
                    ProgressTagLambda(bar),
                    ProgressVisibilityLambda(bar),
                    ProgressBindStringLambda(bar, item, componentListener, data),
                    ProgressBindIntLambda(bar, item, componentListener, data),
                    null,
                    ProgressSyncLambda(bar)
                )
                prepareData.invoke(item.key, data)
            }
        }

        ZPlatformUIProto.ZPItemType.scrollView -> {
            // The saved scroll position is kept in the listener's bundle under the item key plus a
            // suffix; key "notes" uses "notes_SCROLL_STATE".
            ScrollStateView(
                parent.context,
                componentListener.bundle,
                item.key + "_SCROLL_STATE"
            ).let {
                it.id = item.key.hashCode()
                it.layoutParams =
                    ClassicLayoutUtil.createLayoutParamsFor(it, item.itemSizeAttribute, null)
                // With fillViewport the scroll view stretches its content to at least its own
                // height when the content is shorter.
                it.isFillViewport = true
                // A scroll view hosts one direct child, so a vertical LinearLayout is added as the
                // single container and all item children go into it, full width and wrapping in
                // height.
                val layout = LinearLayout(parent.context).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams =
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                }
                it.addView(layout)
                parent.addView(it)
                // Children are generated into the inner layout, not into the scroll view, after
                // both views are attached.
                layout.addChildren(this)
                val data = componentListener.getViewData(item)
                // No tag is set and no actions are bound for the scroll view before binding
                // events.
                it.bindEvents(
                    componentListener.lifecycleScope,
                    zpViewData = data,
                    SetClassicViewTagAction(it),
                    SetClassicVisibilityAction(it),
                    ClassicDataColorCallback(it, item, componentListener, data),
                    ClassicConditionalValueCallback(
                        it,
                        item,
                        componentListener,
                        data
                    )
                )
                prepareData.invoke(item.key, data)
                // The scroll view is registered with ClassicScreenHelper after its content and
                // bindings are complete.
                ClassicScreenHelper.register(it)
            }
        }

        ZPlatformUIProto.ZPItemType.listView -> {
            (
                    if (this.item.style.listStyle.layoutType == ZPlatformUIProto.ZPListStyle.ZPListLayoutType.chip)
                        ChipListComponent(this) else RecyclerListComponent(this)
                    ).let {
                    it.id = it.item.key.hashCode()
                    // List size does not come from itemSizeAttribute; the list always takes full
                    // width and wraps its height.
                    it.layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    it.orientation = LinearLayout.VERTICAL
                    it.tag = it.componentListener
                    it.bindActions(it.item.actionsList)
                    parent.addView(it)
                    it.bindEvents(
                        it.componentListener.lifecycleScope,
                        zpViewData = it.zpViewData,
                        ListViewTagSetter(it),
                        ListViewVisibilityToggle(it),
                        ListViewStringRefresher(it),
                        ListViewIntRefresher(it),
                        null,
                        null,
                        null,
                        ListViewAttachLambda(it)
                    )
                    // The list's view data comes from the component's own zpViewData, not from a
                    // getViewData call in this branch.
                    prepareData.invoke(it.item.key, it.zpViewData)
                }
            }

        ZPlatformUIProto.ZPItemType.separatorView -> {
            // The separator is an outer vertical container sized by the item, wrapping an inner
            // spacer view with its own spacer layout params.
            LinearLayout(parent.context).let {
                it.id = item.key.hashCode()
                it.orientation = LinearLayout.VERTICAL
                it.layoutParams = ClassicLayoutUtil.createLayoutParamsFor(it, item.itemSizeAttribute, parent)
                val spacer = View(parent.context).apply {
                    layoutParams =
                        ClassicLayoutUtil.createSpacerLayoutParams(this, item.itemSizeAttribute)
                }
                it.addView(spacer)
                val data = componentListener.getViewData(item)
                parent.addView(it)
                // Events are bound on the inner spacer, but the visibility setter targets the
                // outer container and both binders get the spacer and the container.
                spacer.bindEvents(
                    componentListener.lifecycleScope,
                    zpViewData = data,
                    ViewTagSetterAction(spacer),
                    LayoutVisibilitySetter(it),
                    ViewItemBinder(spacer, it, item, componentListener, data),
                    ViewIntegerBinder(spacer, it, item, componentListener, data)
                )
                prepareData.invoke(item.key, data)
            }
        }

        ZPlatformUIProto.ZPItemType.webView -> {
            // Like hStack, web views are built entirely by their own generator and no prepareData
            // call is made from here.
            WebViewGenerator.generateView(this)
        }

        ZPlatformUIProto.ZPItemType.imageView -> {
            // ImageComponentView is constructed with a null attribute set, so all its
            // configuration comes from the layout params and the bound handlers below.
            ImageComponentView(parent.context, null).let {
                it.id = item.key.hashCode()
                it.layoutParams = ClassicLayoutUtil.createLayoutParamsFor(
                    it,
                    item.itemSizeAttribute,
                    parent
                )
                it.tag = componentListener
                it.bindActions(item.actionsList)
                parent.addView(it)
                val data = componentListener.getViewData(item)
                // Data is fetched after the view has been added, and ImageBindingAction fills the
                // ninth slot, after two nulls.
                it.bindEvents(
                    componentListener.lifecycleScope,
                    zpViewData = data,
                    SetImageViewTagAction(it),
                    SetImageVisibilityAction(it),
                    ImageDataColorCallback(it, item, componentListener, data),
                    ImageConditionalValueCallback(it, item, componentListener, data),
                    null,
                    null,
                    ImageBindingAction(it, item, componentListener, data)
                )
                prepareData.invoke(item.key, data)
            }
        }
    }

    }
}
}
