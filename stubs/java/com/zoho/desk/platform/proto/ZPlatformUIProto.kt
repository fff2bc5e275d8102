/*
 * Plain mutable classes imitate the generated screen-definition messages, which in protobuf are
 * immutable and built through builders; Gson fills them from JSON through their no-argument
 * constructors, so each field the JSON leaves out keeps its default.
 */
package com.zoho.desk.platform.proto

/**
 * Stand-in for the screen definitions the renderer draws: plain classes with the fields it reads.
 * Every field has a default (an empty string, list or message, as a definition read from a stream
 * gives for a field it leaves out), so a definition states only what it uses.
 * ZPlatformProtoUtil reads them from a JSON stream.
 */
class ZPlatformUIProto private constructor() {

    enum class ZPItemType {
        label, button, iconView, rightBarButton, leftBarButton, hStack, vStack, zStack, loader,
        progressView, scrollView, listView, separatorView, webView, imageView
    }

    /**
     * Read by Gson, a name not listed here gives null, where a protobuf enum field gives
     * UNRECOGNIZED.
     */
    enum class ZPAlignment { left, right, center, top, bottom, UNRECOGNIZED }

    enum class ZPDirection { vertical, horizontal, UNRECOGNIZED }

    /** The whole app: its screens, navigations, ui-state segments and font styles. */
    class ZPApp(
        var screens: List<ZPScreen> = emptyList(),
        var navigations: List<ZPNavigation> = emptyList(),
        var uiStates: List<ZPSegment> = emptyList(),
        var fontStyles: List<ZPFontStyle> = emptyList()
    )

    class ZPScreen(
        var uid: String = "",
        var rUid: String = "",
        var module: String = "",
        var screenType: ZPlatformUIProtoConstants.ZPScreenType = ZPlatformUIProtoConstants.ZPScreenType.detail,
        var segmentsList: List<ZPSegment> = emptyList(),
        var configuration: ZPScreenConfiguration = ZPScreenConfiguration()
    ) {
        /**
         * Prints only rUid and screenType, unlike a protobuf message, whose toString gives every
         * set field in text format.
         */
        override fun toString(): String = "ZPScreen(rUid=$rUid, screenType=$screenType)"
    }

    class ZPScreenConfiguration(
        var drawer: ZPDrawer = ZPDrawer(),
        var gravity: ZPAlignment = ZPAlignment.left,
        var isNative: Boolean = false
    )

    class ZPDrawer(var destinationId: String = "")

    class ZPSegment(
        var segmentType: ZPlatformUIProtoConstants.ZPSegmentType = ZPlatformUIProtoConstants.ZPSegmentType.container,
        var uiStateType: ZPlatformUIProtoConstants.ZPUIStateType = ZPlatformUIProtoConstants.ZPUIStateType.noData,
        var configuration: ZPScreenConfiguration = ZPScreenConfiguration(),
        var patternsList: List<ZPItem> = emptyList(),
        var segmentSizeAttribute: ZPSizeAttribute = ZPSizeAttribute(),
        var style: ZPItemStyle = ZPItemStyle()
    )

    class ZPItem(
        var key: String = "",
        var itemType: ZPItemType = ZPItemType.vStack,
        var itemsList: List<ZPItem> = emptyList(),
        var actionsList: List<ZPAction> = emptyList(),
        var itemSizeAttribute: ZPSizeAttribute = ZPSizeAttribute(),
        var style: ZPItemStyle = ZPItemStyle(),
        var input: ZPInput = ZPInput()
    ) {
        override fun toString(): String = "ZPItem(key=$key, itemType=$itemType)"
    }

    class ZPInput(var placeholder: String = "")

    /** Sizes in dp; 0 leaves the size to the content. */
    class ZPSizeAttribute(
        var width: ZPSize = ZPSize(),
        var height: ZPSize = ZPSize(),
        var weight: Float = 0f
    )

    /** A size in dp; -1 fills the parent. */
    class ZPSize(var value: Float = 0f)

    class ZPItemStyle(
        var buttonStyle: ZPButtonStyle = ZPButtonStyle(),
        var listStyle: ZPListStyle = ZPListStyle(),
        var scrollStyle: ZPScrollStyle = ZPScrollStyle(),
        var textStyle: ZPTextStyle = ZPTextStyle(),
        var bgColor: String = ""
    )

    class ZPButtonStyle(var buttonType: ZPButtonType = ZPButtonType.normal) {
        enum class ZPButtonType { normal, fab, UNRECOGNIZED }
    }

    class ZPListStyle(
        var layoutType: ZPListLayoutType = ZPListLayoutType.list,
        var gridColumnCount: Int = 0
    ) {
        enum class ZPListLayoutType { list, grid, chip, overlap, UNRECOGNIZED }
    }

    class ZPScrollStyle(
        var isScrollEnabled: Boolean = true,
        var direction: ZPDirection = ZPDirection.vertical
    )

    class ZPTextStyle(var fontStyleId: String = "", var isEditable: Boolean = false)

    class ZPFontStyle(
        var id: String = "",
        var fontWeight: ZPlatformUIProtoConstants.ZPFontWeightType = ZPlatformUIProtoConstants.ZPFontWeightType.regular,
        var fontSize: Float = 0f
    )

    class ZPAction(
        var actionKey: String = "",
        var uiActionType: ZPActionType = ZPActionType.tap,
        var navigationIDsList: List<String> = emptyList(),
        var nativeActionsList: List<ZPNativeAction> = emptyList()
    ) {
        enum class ZPActionType { tap, longPress, UNRECOGNIZED }
    }

    class ZPNativeAction(var nativeActionKey: String = "")

    class ZPNavigation(
        var id: String = "",
        var destinationId: String = ""
    )
}
