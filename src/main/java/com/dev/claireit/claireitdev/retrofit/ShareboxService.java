/*
 * Declares the version 1 key-cabinet endpoints. Listing available cabinets returns an Envelope of
 * ShareboxCabinets. The three employee key actions (pickup, drop back, assisted pickup) post a
 * JSON map and return an untyped body.
 */
package com.dev.claireit.claireitdev.retrofit;

import com.dev.claireit.claireitdev.model.Envelope;
import com.dev.claireit.claireitdev.model.ShareboxCabinets;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ShareboxService {
    @POST("v1/cabinets/list_available")
    Call<Envelope<ShareboxCabinets>> listAvailableCabinets(
            @Body Map<String, Integer> payload
    );

    @POST("v1/employees/pickup")
    Call<Object> pickupKey(@Body Map<String, Object> payload);

    @POST("v1/employees/drop_key_back")
    Call<Object> dropKeyBack(@Body Map<String, Object> payload);

    @POST("v1/employees/assist_pick_up")
    Call<Object> assistPickUp(@Body Map<String, Object> payload);
}
