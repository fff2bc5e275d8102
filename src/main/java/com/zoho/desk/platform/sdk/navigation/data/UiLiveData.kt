/*
 * Mutable holder pairing a key with a payload, record id, list config and a post callback;
 * identity depends only on the key.
 */
package com.zoho.desk.platform.sdk.navigation.data

import com.zoho.desk.platform.binder.core.data.ZPlatformViewData
import com.zoho.desk.platform.sdk.ui.classic.PlatformListConfig

data class UiLiveData(
    var data: Any? = null,
    val key: String,
    var recordId: String? = null,
    var componentListener: PlatformListConfig? = null,
    var postValue: ((ZPlatformViewData) -> Unit)? = null,
) {

    /**
     * Two instances with the same key but different data are equal and hash alike, so a set or map
     * keeps only one per key.
     */
    override fun equals(other: Any?): Boolean = other is UiLiveData && key == other.key

    override fun hashCode(): Int {
        return key.hashCode()
    }

    override fun toString(): String =
        "ZPlatformUILiveData(data=$data, key=$key, recordId=$recordId, componentListener=$componentListener, postValue=$postValue)"
}
