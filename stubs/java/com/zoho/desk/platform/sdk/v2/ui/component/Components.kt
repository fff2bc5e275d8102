/*
 * Holds small function objects for ViewGenerator's bindEvents callbacks, each setting one thing on
 * the view it wraps (its tag, visibility, text, icon, maximum width or centring constraints). It
 * also holds two generators that build a horizontal LinearLayout or a WebView, give it the id
 * item.key.hashCode(), add it to the parent, bind its events and pass its view data to
 * prepareData.
 */
package com.zoho.desk.platform.sdk.v2.ui.component

import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zoho.desk.platform.binder.core.ZPWebView
import com.zoho.desk.platform.binder.core.data.ZPDataItem
import com.zoho.desk.platform.proto.ZPlatformUIProto
import com.zoho.desk.platform.sdk.data.ViewDataItem
import com.zoho.desk.platform.sdk.ui.classic.ClassicLayoutUtil
import com.zoho.desk.platform.sdk.ui.classic.webview.WebViewContentLoader
import com.zoho.desk.platform.sdk.v2.ui.component.imageView.ImageComponentView
import com.zoho.desk.platform.sdk.v2.ui.component.listview.ListComponentView
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentBinder
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentListener
import com.zoho.desk.platform.sdk.v2.ui.component.util.ViewGenerationData
import com.zoho.desk.platform.sdk.v2.ui.component.util.ViewGenerator
import com.zoho.desk.platform.sdk.v2.ui.component.util.bindActions
import com.zoho.desk.platform.sdk.v2.ui.component.util.bindEvents

/*
 * Stand-ins for the view callbacks ViewGenerator names and that no file of the first commit
 * holds; they do what their in-tree neighbours do for the other view kinds.
 */

/** Centres each child of a stack-over (zStack) layout in it. */
internal class ConstraintChildInitializer(private val layout: ConstraintLayout) : (ZPlatformUIProto.ZPItem) -> Unit {
    override fun invoke(child: ZPlatformUIProto.ZPItem) {
        val id = child.key.hashCode()
        ConstraintSet().apply {
            clone(layout)
            centerHorizontally(id, ConstraintSet.PARENT_ID)
            centerVertically(id, ConstraintSet.PARENT_ID)
            applyTo(layout)
        }
    }
}

internal class ConstraintLayoutTagSetter(private val layout: ConstraintLayout) : (ComponentListener) -> Unit {
    override fun invoke(tag: ComponentListener) {
        layout.tag = tag
    }
}

internal class ConstraintLayoutVisibilityToggle(private val layout: ConstraintLayout) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        layout.visibility = if (visible) View.VISIBLE else View.GONE
    }
}

internal class FabItemBinder(
    private val button: FloatingActionButton,
    private val item: ZPlatformUIProto.ZPItem,
    private val tag: ComponentListener,
    private val data: ViewDataItem
) : (String) -> Unit {
    override fun invoke(value: String) {
        ComponentBinder.bind(button, item, tag, data)
    }
}

/** A floating button shows the image value's icon, its placeholder text as description. */
internal class FabTextSetter(private val button: FloatingActionButton) : (ZPDataItem.ZPImageValue?) -> Unit {
    override fun invoke(value: ZPDataItem.ZPImageValue?) {
        button.contentDescription = value?.placeHolderText
        value?.placeHolderIcon?.let { button.setImageDrawable(it) }
    }
}

internal class ImageTagLambda(private val imageView: ImageView) : (ComponentListener) -> Unit {
    override fun invoke(tag: ComponentListener) {
        imageView.tag = tag
    }
}

internal class ListViewTagSetter(private val component: ListComponentView) : (ComponentListener) -> Unit {
    override fun invoke(tag: ComponentListener) {
        component.tag = tag
    }
}

internal class ListViewVisibilityToggle(private val component: ListComponentView) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        component.visibility = if (visible) View.VISIBLE else View.GONE
    }
}

/** A label's fixed width is its maximum width. */
internal class TextViewSizeSetter(private val view: TextView) : (Number) -> Unit {
    override fun invoke(width: Number) {
        view.maxWidth = width.toInt()
    }
}

/** A label shows its data value's text (null clears it). */
internal class TextViewTextSetter(private val view: TextView) : (ZPDataItem.ZPDataValue?) -> Unit {
    override fun invoke(value: ZPDataItem.ZPDataValue?) {
        view.text = value?.data
    }
}

/** A horizontal stack: a LinearLayout laid out like the vertical one, its children side by side. */
internal object HStackGenerator {
    fun generateView(data: ViewGenerationData) = with(data) {
        LinearLayout(parent.context).let {
            it.id = item.key.hashCode()
            it.orientation = LinearLayout.HORIZONTAL
            it.layoutParams = ClassicLayoutUtil.createLayoutParamsFor(it, item.itemSizeAttribute, parent)
            parent.addView(it)
            with(ViewGenerator) { it.addChildren(data) }
            it.tag = componentListener
            it.bindActions(item.actionsList)
            val viewData = componentListener.getViewData(item)
            it.bindEvents(
                componentListener.lifecycleScope,
                zpViewData = viewData,
                LayoutTagSetter(it),
                LayoutVisibilityToggle(it),
                LayoutItemBinder(it, item, componentListener, viewData),
                null,
                null,
                LayoutDataBinder(it, item, componentListener, viewData)
            )
            prepareData.invoke(item.key, viewData)
        }
    }
}

/** A web item: a WebView whose content comes from the ZPWebView the binder sets on its data item. */
internal object WebViewGenerator {
    fun generateView(data: ViewGenerationData) = with(data) {
        WebView(parent.context).let { webView ->
            webView.id = item.key.hashCode()
            webView.layoutParams = ClassicLayoutUtil.createLayoutParamsFor(webView, item.itemSizeAttribute, parent)
            webView.webViewClient = WebViewClient()
            webView.tag = componentListener
            parent.addView(webView)
            val viewData = componentListener.getViewData(item)
            webView.bindEvents(
                componentListener.lifecycleScope,
                zpViewData = viewData,
                { webView.tag = it },
                { webView.visibility = if (it) View.VISIBLE else View.GONE },
                onWeb = { zpWebView: ZPWebView ->
                    componentListener.stateSupplier?.invoke()?.let { zpWebView.onWebViewHandler(it.webViewHandler) }
                    zpWebView.initialize(WebViewInitializer(WebViewContentLoader(webView), zpWebView, componentListener))
                }
            )
            prepareData.invoke(item.key, viewData)
        }
    }
}

/** An image with nothing to load shows its placeholder. */
internal object ImageErrorHandler {
    fun handleError(
        imageView: ImageComponentView,
        imageValue: ZPDataItem.ZPImageValue?,
        item: ZPlatformUIProto.ZPItem,
        listener: ComponentListener?,
        viewData: ViewDataItem
    ) {
        imageView.placeHolderText = imageValue?.placeHolderText ?: imageView.placeHolderText
        imageView.imageView?.let { imageView.showPlaceholder(it) }
    }
}
