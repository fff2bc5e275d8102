/*
 * Supplies UI data asynchronously through success and failure callbacks; the theme palette and
 * fonts default to null unless an implementation overrides them.
 */
package com.zoho.desk.platform.sdk.provider

import android.graphics.Typeface
import com.zoho.desk.platform.binder.core.data.ZPlatformThemeColorPalette
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants
import com.zoho.desk.platform.sdk.util.ZPUIData

interface ZPUIDataProvider {
    fun getUIData(onSuccess: (ZPUIData) -> Unit, onFail: () -> Unit)
    fun getThemeColorPalette(isDarkTheme: Boolean): ZPlatformThemeColorPalette? = null
    /**
     * A null font leaves that weight without a typeface in FontStyleResolver.
     */
    fun getFont(fontWeight: ZPlatformUIProtoConstants.ZPFontWeightType) : Typeface? = null
}
