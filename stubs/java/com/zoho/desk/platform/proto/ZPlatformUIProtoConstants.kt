package com.zoho.desk.platform.proto

/**
 * Stand-in for the enums of the screen definitions: plain Kotlin enums with the constants the
 * renderer names (UNRECOGNIZED included, as the renderer's exhaustive branches expect).
 */
class ZPlatformUIProtoConstants private constructor() {

    enum class ZPScreenType { list, grid, detail, imagePreview, UNRECOGNIZED }

    enum class ZPSegmentType {
        topNavigationBar, bottomNavigationBar, search, listHeader, listFooter, sectionHeader,
        sectionFooter, listItem, container, keyboardAccessoryView, collapsingHeader, floatingHeader,
        UNRECOGNIZED
    }

    enum class ZPUIStateType { noData, dataError, networkError, load, custom, UNRECOGNIZED }

    enum class ZPFontWeightType { regular, medium, semibold, bold, UNRECOGNIZED }
}
