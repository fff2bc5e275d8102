package com.zoho.bm.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.QueryMap

/** Stand-in: the business-messaging chat routes; here the session-variable update. */
interface ZDASAPGCNetworkInterface {
    @POST("api/v1/gc/sessions/variables")
    suspend fun updateSessionVariables(@HeaderMap headers: HashMap<String?, Any?>,
                                       @Body body: HashMap<String?, Any?>,
                                       @QueryMap params: HashMap<String, Any>): Response<Unit>
}
