package com.zoho.desk.platform.binder.core.data

/* Stand-in for the binder contract the renderer calls (no file of the first commit holds it). */

/** Colours of the theme a data provider may hand over (ARGB; null leaves the theme's own). */
class ZPlatformThemeColorPalette(val colors: Map<String, Int> = emptyMap())

open class ZPlatformPatternData(val patternKey: String? = null, val data: Any? = null)

open class ZPlatformContentPatternData(patternKey: String? = null, data: Any? = null) :
    ZPlatformPatternData(patternKey, data)

class ZPlatformViewData(val key: String)

/** Where a navigation of an action leads, with the arguments it passes. */
class ZPlatformNavigationData(val destination: String? = null, val arguments: android.os.Bundle? = null)
