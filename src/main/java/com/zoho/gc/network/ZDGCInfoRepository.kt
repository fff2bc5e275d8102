/*
 * Fetches flow, bot and label resources by building a fresh query map on each call and passing it,
 * with the caller's extra map, to ZDGCInfoNetworkInterface.
 */
package com.zoho.gc.network

import com.zoho.im.chat.pojo.ZDGCInfo
import retrofit2.Response
import java.util.HashMap

class ZDGCInfoRepository(val networkInterface: ZDGCInfoNetworkInterface) {

    /**
     * Only orgId goes into the new map; flowId, default "", is passed separately and may be null.
     */
    suspend fun fetchFlowInfo(orgId: String,flowId: String? = "", params: HashMap<String,Any>): Any {
        val paramsMap = HashMap<String, Any>()
        paramsMap["orgId"] = orgId
        return networkInterface.getFlowInfo(flowId, paramsMap,params)
    }

    suspend fun fetchBotInfo(orgId: String,botId: String? = "",params: HashMap<String,Any>): Response<ZDGCInfo> {
        val paramsMap = HashMap<String, Any>()
        paramsMap["orgId"] = orgId
        return networkInterface.getBotInfo(botId, paramsMap,params)
    }


    /**
     * Always requests type "labels"; language defaults to "en".
     */
    suspend fun fetchResources(
        language: String = "en",
        headerMap: HashMap<String,Any>
    ): Any {
        val paramsMap = HashMap<String, Any>()
        paramsMap["language"] = language
        paramsMap["type"] = "labels"
        return networkInterface.getResources(paramsMap, headerMap)
    }

}
