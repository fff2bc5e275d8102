/*
 * After 500 ms, selects the view model's stored location, falling back to the passed-in point.
 */
package com.zoho.desk.conversation.map

import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.delay

suspend fun LocationUpdateWithLatLng(activity: ZDMapActivity,latLng: LatLng){
    delay(500)
    val latlng = activity.viewModel.location ?: latLng
    activity.setSelectedLocation(latlng)
}
