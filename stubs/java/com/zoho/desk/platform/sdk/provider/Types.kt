package com.zoho.desk.platform.sdk.provider

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatDelegate
import com.zoho.desk.platform.binder.core.data.ZPlatformThemeColorPalette
import com.zoho.desk.platform.proto.ZPlatformUIProto
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants
import com.zoho.desk.platform.sdk.ui.theme.ZPlatformThemeType

/* Stand-ins for the renderer's providers that no file of the first commit holds. */

/** The data provider an activity of the renderer hands over, with the container its screens go in. */
interface ZPScreenDataProvider : ZPlatformDataProvider {
    val containerViewId: Int
    val providerId: Int get() = containerViewId
}

/** The screens of the definitions and the colour palette of the theme in use. */
class ScreenStore(
    val screenList: List<ZPlatformUIProto.ZPScreen>,
    val screenMap: Map<String, ZPlatformUIProto.ZPScreen>,
    private val paletteProvider: (Boolean) -> ZPlatformThemeColorPalette?
) {
    var themeColorPalette: ZPlatformThemeColorPalette? = null
        private set

    fun applyTheme(context: Context, themeType: ZPlatformThemeType) {
        val dark = when (themeType) {
            ZPlatformThemeType.DARK -> true
            ZPlatformThemeType.LIGHT -> false
            ZPlatformThemeType.SYSTEM -> AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES ||
                (context.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                android.content.res.Configuration.UI_MODE_NIGHT_YES
        }
        themeColorPalette = paletteProvider(dark)
    }
}

/**
 * What a headless widget (ZPHeadlessManager.prepareHeadless) shows: one segment of a screen, read
 * from the fragment's arguments.
 */
class HeadlessUIData(val screenProvider: ScreenProvider, fragmentArguments: Bundle?) {
    val screen: ZPlatformUIProto.ZPScreen? =
        screenProvider.findScreenByRUid(fragmentArguments?.getString("Z_PLATFORM_SCREEN_R_UID"))
    val segmentType: ZPlatformUIProtoConstants.ZPSegmentType? =
        fragmentArguments?.getString("Z_PLATFORM_SCREEN_SEGMENT_TYPE")?.let { name ->
            ZPlatformUIProtoConstants.ZPSegmentType.values().firstOrNull { it.name == name }
        }
    val itemKey: String? = fragmentArguments?.getString("Z_PLATFORM_ITEM_KEY")
    val arguments: Bundle? = fragmentArguments?.getBundle("Z_PLATFORM_ARGUMENTS")
    val segments: List<ZPlatformUIProto.ZPSegment>? = screen?.segmentsList

    /** The pattern of the load state, when the definitions have one; shown until the binder answers. */
    val pendingUiState: Lazy<String?> = lazy {
        screenProvider.getSegment(ZPlatformUIProtoConstants.ZPUIStateType.load)?.patternsList?.firstOrNull()?.key
    }
    var loadPending = false
}
