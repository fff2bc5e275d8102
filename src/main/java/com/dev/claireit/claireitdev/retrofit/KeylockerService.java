/*
 * Declares two scan endpoints, one for pickup and one for drop-back, each posting a JSON map and
 * returning an untyped body.
 */
package com.dev.claireit.claireitdev.retrofit;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface KeylockerService {
    @POST("v1/pickup/scan")
    Call<Object> pickupScan(@Body Map<String, Object> payload);

    @POST("v1/dropback/scan")
    Call<Object> dropbackScan(@Body Map<String, Object> payload);
}
