package com.zoho.desk.platform.binder.core.handlers

import android.os.Bundle
import com.zoho.desk.platform.binder.core.data.ZPlatformNavigationData
import com.zoho.desk.platform.binder.core.data.ZPlatformViewData
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants

/* Stand-in for the binder contract the renderer calls (no file of the first commit holds it): the
   handlers a portal binder (ZDPortalListBinder, ZDPortalDetailsBinder) is given. */

/** Draws a detail screen's segments and views again, scrolls it and tells a view's offset. */
interface ZPlatformOnDetailUIHandler {
    fun getSavedInstanceState(): Bundle? = null
    fun renderSegmentUI(segmentType: ZPlatformUIProtoConstants.ZPSegmentType) {}
    fun updateSegmentItemUI(segmentType: ZPlatformUIProtoConstants.ZPSegmentType, item: ZPlatformViewData) {}
    fun updateSegmentItemUI(segmentType: ZPlatformUIProtoConstants.ZPSegmentType, items: ArrayList<ZPlatformViewData>?) {
        items?.forEach { updateSegmentItemUI(segmentType, it) }
    }
    fun refresh() {}
    fun scrollTo(x: Int, y: Int, smooth: Boolean, key: String) {}
    fun getViewOffsetTop(segmentType: ZPlatformUIProtoConstants.ZPSegmentType, item: ZPlatformViewData?, offset: (Int) -> Unit) {}
}

/** Draws a list screen again. */
interface ZPlatformOnListUIHandler {
    fun refresh() {}
}

/** Opens screens and passes results between them. */
interface ZPlatformOnNavigationHandler {
    fun startNavigation(data: ZPlatformNavigationData) {}
    fun setResult(requestKey: String, data: Bundle?) {}
    fun subscribeForResult(requestKey: String) {}
}
