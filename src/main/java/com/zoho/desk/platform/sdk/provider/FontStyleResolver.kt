/*
 * Resolves text styles to typefaces, sizes and weight codes. At construction it asks the callback
 * for one typeface per listed weight type and keeps them in an enum map. A lookup first finds the
 * font style by the text style's fontStyleId, then reads the typeface for that style's weight from
 * the map and normalizes its size.
 */
package com.zoho.desk.platform.sdk.provider

import android.graphics.Typeface
import com.zoho.desk.platform.proto.ZPlatformUIProto
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants
import com.zoho.desk.platform.sdk.ui.util.normalize
import java.util.EnumMap

class FontStyleResolver(
    private val fontStyles: HashMap<String, ZPlatformUIProto.ZPFontStyle>,
    fontWeightTypes: ArrayList<ZPlatformUIProtoConstants.ZPFontWeightType>,
    doCustomizeFont: (ZPlatformUIProtoConstants.ZPFontWeightType) -> Typeface?
) {

    /**
     * buildFontMap returns null when there are no weight types, so an empty map is used instead
     * and every lookup yields a null typeface.
     */
    val fontsByWeight =
        buildFontMap(doCustomizeFont, fontWeightTypes)
            ?: EnumMap<ZPlatformUIProtoConstants.ZPFontWeightType, Typeface?>(ZPlatformUIProtoConstants.ZPFontWeightType::class.java)


    data class ResolvedFontStyle(
        val font: Typeface?,
        val fontSize: Int?,
        val fontWeight: Int?
    ) {
        override fun toString(): String =
            "ZPlatformFontStyle(font=$font, fontSize=$fontSize, fontWeight=$fontWeight)"
    }

    fun findFontStyle(style: ZPlatformUIProto.ZPTextStyle?): ZPlatformUIProto.ZPFontStyle? {
        // Gives null when the style is null or its id is not in the map.
        return style?.fontStyleId?.let { fontStyles[it] }
    }

    /**
     * The result is null when no font style is found; the font inside is null when its weight was
     * never listed or the callback returned null for it.
     */
    fun resolveFontStyle(textStyle: ZPlatformUIProto.ZPTextStyle): ResolvedFontStyle? {
        val fontStyle = findFontStyle(textStyle)
        return fontStyle?.let {
            ResolvedFontStyle(
                fontsByWeight[it.fontWeight],
                it.fontSize.normalize(),
                // 0 and 1 match Typeface.NORMAL and Typeface.BOLD
                when (it.fontWeight) {
                    ZPlatformUIProtoConstants.ZPFontWeightType.regular -> 0
                    ZPlatformUIProtoConstants.ZPFontWeightType.bold -> 1
                    else -> null
                }
            )
        }
    }
    /**
     * Duplicate weight types call the callback again, and the later result overwrites the earlier
     * one; a null or empty list gives null.
     */
    fun buildFontMap(
        doCustomizeFont: (ZPlatformUIProtoConstants.ZPFontWeightType) -> Typeface?,
        fontWeightTypes: ArrayList<ZPlatformUIProtoConstants.ZPFontWeightType>?,
    ): EnumMap<ZPlatformUIProtoConstants.ZPFontWeightType, Typeface?>? {
        val fontMap = EnumMap<ZPlatformUIProtoConstants.ZPFontWeightType, Typeface?>(ZPlatformUIProtoConstants.ZPFontWeightType::class.java)

        fontWeightTypes?.forEach {
            fontMap[it] = doCustomizeFont(it)
        }
        return fontMap.takeIf { it.isNotEmpty() }
    }
}
