/*
 * Helpers for segment lists and types. One finds a segment in a list by its proto type. Another
 * runs a block only when both arguments are non-null. A third maps proto segment types onto the
 * screen segment types used by the binder.
 */
package com.zoho.desk.platform.sdk.v2.ui.util

import com.zoho.desk.platform.binder.core.ZPScreenSegmentType
import com.zoho.desk.platform.proto.ZPlatformUIProto
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants

/**
 * Returns the first segment whose type matches, or null if the list is empty or has no match.
 */
fun List<ZPlatformUIProto.ZPSegment>.findSegment(segmentType: ZPlatformUIProtoConstants.ZPSegmentType): ZPlatformUIProto.ZPSegment? {
    this.forEach {
        if (it.segmentType == segmentType) {
            return it
        }
    }
    return null
}

/**
 * Returns null if either value is null. The block's own result may also be null, so a null return
 * does not prove an argument was missing.
 */
fun <A, B, R> ifBothNotNull(a: A?, b: B?, block: (A, B) -> R) = if (a != null && b != null) block(a, b) else null

fun ZPlatformUIProtoConstants.ZPSegmentType.toScreenSegmentType(): ZPScreenSegmentType {
    // The when is exhaustive over the proto enum, so a new constant there will fail compilation
    // until it is mapped.
    return when (this) {
        ZPlatformUIProtoConstants.ZPSegmentType.topNavigationBar -> ZPScreenSegmentType.TOP_NAVIGATION
        ZPlatformUIProtoConstants.ZPSegmentType.bottomNavigationBar -> ZPScreenSegmentType.BOTTOM_NAVIGATION
        ZPlatformUIProtoConstants.ZPSegmentType.search -> ZPScreenSegmentType.SEARCH
        // List, section, item, container, accessory and UNRECOGNIZED types all become CONTAINER.
        // For example, listFooter maps to CONTAINER.
        ZPlatformUIProtoConstants.ZPSegmentType.listHeader,
        ZPlatformUIProtoConstants.ZPSegmentType.listFooter,
        ZPlatformUIProtoConstants.ZPSegmentType.sectionHeader,
        ZPlatformUIProtoConstants.ZPSegmentType.sectionFooter,
        ZPlatformUIProtoConstants.ZPSegmentType.listItem,
        ZPlatformUIProtoConstants.ZPSegmentType.container,
        ZPlatformUIProtoConstants.ZPSegmentType.keyboardAccessoryView,
        ZPlatformUIProtoConstants.ZPSegmentType.UNRECOGNIZED ->  ZPScreenSegmentType.CONTAINER
        ZPlatformUIProtoConstants.ZPSegmentType.collapsingHeader -> ZPScreenSegmentType.COLLAPSING_HEADER
        ZPlatformUIProtoConstants.ZPSegmentType.floatingHeader -> ZPScreenSegmentType.FLOATING_HEADER
    }
}
