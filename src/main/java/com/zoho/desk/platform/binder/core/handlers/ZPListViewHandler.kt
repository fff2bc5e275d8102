/*
 * Notifies a list view of items updated, inserted, deleted or moved by position; counts default to
 * one item.
 */
package com.zoho.desk.platform.binder.core.handlers

interface ZPListViewHandler : ZPBaseHandler {
    fun update(positionStart: Int, itemCount: Int = 1)
    fun insert(positionStart: Int, itemCount: Int = 1)
    fun delete(positionStart: Int, itemCount: Int = 1)
    fun move(fromPosition: Int, toPosition: Int)
}
