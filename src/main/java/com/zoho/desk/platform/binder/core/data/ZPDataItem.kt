/*
 * Holds the display state for one keyed item: visibility, a character limit, colour, a text value,
 * image settings, and optional list, paging, web-view and conditional payloads. Callers build it
 * with the set methods, each of which replaces one payload and returns the same item so calls can
 * be chained. The nested value classes define equality over all of their fields, so a text or
 * image value can be compared with another to detect a change.
 */
package com.zoho.desk.platform.binder.core.data

import android.graphics.drawable.Drawable
import com.zoho.desk.platform.binder.core.ZPListView
import com.zoho.desk.platform.binder.core.ZPPagingView
import com.zoho.desk.platform.binder.core.ZPWebView

open class ZPDataItem(
    val itemKey: String,
) {


    open var isVisible: Boolean = true
    open var maxCharacter: Int? = null
    open var dataColor: Int? = null
    open var dataValue: ZPDataValue? = null
    open var listData : ZPListView? = null
    open var imageValue : ZPImageValue? = null
    open var pageData: ZPPagingView? = null
    open var conditionalValue: String? = null
    open var webViewData: ZPWebView? = null
    data class ZPDataValue(
        val data: String? = null,
        val placeHolderData: String? = null,
        val rawData: Any? = null
    ) {
        /**
         * Two values are equal only when data, placeholder and rawData all match; rawData uses its
         * own equals, so a raw object without value equality only matches itself.
         */
        override fun equals(other: Any?): Boolean {
            return (other as? ZPDataValue)?.let {
                it.data == data && it.placeHolderData == placeHolderData && it.rawData == rawData
            } == true
        }

        // Hash derived from the compared fields
        override fun hashCode(): Int {
            // Hashing the same three fields in list order keeps hashCode consistent with equals; a
            // null field adds zero at its position.
            return listOf(data, placeHolderData, rawData).hashCode()
        }
    }
    data class ZPImageValue(
        val placeHolderText: String? = null,
        val placeHolderIcon: Drawable? = null,
        val photoURL: String? = null,
        val headers: Map<String,String>? = null,
        val usingOnline: Boolean = false,
        val rawData: Any? = null
    ) {
        /**
         * The icon uses the Drawable's own equals, so it compares by reference unless that
         * Drawable class overrides equals.
         */
        override fun equals(other: Any?): Boolean {
            return (other as? ZPImageValue)?.let {
                it.placeHolderText == placeHolderText && it.placeHolderIcon == placeHolderIcon &&
                        it.photoURL == photoURL && it.headers == headers &&
                        it.usingOnline == usingOnline && it.rawData == rawData
            } == true
        }

        // Hash derived from the compared fields
        override fun hashCode(): Int {
            return listOf(placeHolderText, placeHolderIcon, photoURL, headers, usingOnline, rawData).hashCode()
        }
    }

    /**
     * Replaces any earlier text value as a whole, so calling with no arguments stores an all-null
     * value rather than setting dataValue to null.
     */
    fun setData(data: String? = null, placeHolderData: String? = null, rawData: Any? = null): ZPDataItem{
        dataValue = ZPDataValue(data, placeHolderData, rawData)
        return this
    }
    /**
     * As with setData, the whole image value is rebuilt, so any field not passed goes back to its
     * default.
     */
    fun setImageData(placeHolderText: String? = null, placeHolderIcon: Drawable? = null, photoURL: String? = null, headers: Map<String,String>? = null, usingOnline: Boolean = false, rawData: Any? = null) : ZPDataItem{
        imageValue = ZPImageValue(placeHolderText, placeHolderIcon, photoURL, headers, usingOnline , rawData)
        return this
    }
    /**
     * This setter and the paging and web-view setters store the given object itself rather than
     * building a new value.
     */
    fun setListData(listData: ZPListView): ZPDataItem{
        this.listData = listData
        return this
    }

    fun setPageData(pageData: ZPPagingView): ZPDataItem{
        this.pageData = pageData
        return this
    }
    fun setWebViewData(webViewData: ZPWebView): ZPDataItem{
        this.webViewData = webViewData
        return this
    }
}
