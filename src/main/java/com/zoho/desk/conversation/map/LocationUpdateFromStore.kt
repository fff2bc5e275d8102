/*
 * After a 500 ms pause, selects the view model's stored location.
 */
package com.zoho.desk.conversation.map

import kotlinx.coroutines.delay

suspend fun LocationUpdateFromStore(activity: ZDMapActivity){
    delay(500)
    activity.setSelectedLocation(activity.viewModel.location!!)
}
