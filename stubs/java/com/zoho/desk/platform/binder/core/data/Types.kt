package com.zoho.desk.platform.binder.core.data

/* Stand-in for the binder contract the renderer calls (no file of the first commit holds it). */

/** Colours of the theme a data provider may hand over (ARGB; null leaves the theme's own). */
class ZPlatformThemeColorPalette(val colors: Map<String, Int> = emptyMap())

/** A row or item of a binder: its id, its data and the pattern (item key) it is drawn with. */
open class ZPlatformPatternData(val uniqueId: String? = null, val data: Any? = null, val patternKey: String? = null)

open class ZPlatformContentPatternData(uniqueId: String? = null, data: Any? = null, patternKey: String? = null) :
    ZPlatformPatternData(uniqueId, data, patternKey)

/** A page of a paging view: its id, the screen it shows and its title. */
class ZPlatformPageContentPatternData(val uniqueId: String, val screenRUid: String) {
    var pageTitle: String? = null
        private set

    fun setPageTitle(title: String?) {
        pageTitle = title
    }
}

/** A view of a pattern as a binder fills it: its text, icon, visibility and scrolling. */
class ZPlatformViewData(val key: String) {
    var text: String? = null
    var placeHolder: String? = null
    var icon: android.graphics.drawable.Drawable? = null
    var placeHolderText: String? = null
    var isHidden: Boolean? = null
    var isScrollEnabled: Boolean? = null

    fun setData(data: String? = null, placeHolderData: String? = null, scrollEnabled: Boolean? = null): ZPlatformViewData {
        text = data
        placeHolder = placeHolderData
        isScrollEnabled = scrollEnabled
        return this
    }

    fun setImageData(placeHolderText: String? = null, iconDrawable: android.graphics.drawable.Drawable? = null): ZPlatformViewData {
        this.placeHolderText = placeHolderText
        icon = iconDrawable
        return this
    }

    fun setHide(hide: Boolean) {
        isHidden = hide
    }
}

/**
 * Where a navigation of an action leads (destination, a screen's rUid), with the arguments it
 * passes; built with its setters and build().
 */
class ZPlatformNavigationData(var destination: String? = null, var arguments: android.os.Bundle? = null) {
    var addToBackStack = false
    var isPassOn = false
    var finishCurrent = false

    fun setNavigationKey(key: String) = apply { destination = key }
    fun passData(bundle: android.os.Bundle?) = apply { arguments = bundle }
    fun add() = apply { addToBackStack = true }
    fun passOn() = apply { isPassOn = true }
    fun finishCurrentScreen() = apply { finishCurrent = true }
    fun build() = this

    companion object {
        operator fun invoke() = ZPlatformNavigationData()
    }
}
