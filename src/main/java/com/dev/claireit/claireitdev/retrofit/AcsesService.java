/*
 * Retrofit interface for four employee key and locker calls, each a POST with a map as the JSON
 * body. Each returns a Call that has to be executed or enqueued before any request is sent.
 */
package com.dev.claireit.claireitdev.retrofit;

import com.dev.claireit.claireitdev.model.AcsesLockers;
import com.dev.claireit.claireitdev.model.AcsesPin;
import com.dev.claireit.claireitdev.model.Envelope;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface AcsesService {

    /**
     * The body values are integers; the key names the server expects are not fixed here.
     */
    @POST("v1/employees/assist_pickup")
    Call<Envelope<AcsesPin>> assistPickUp(@Body Map<String, Integer> body);

    /**
     * Object values let this body mix integers with other types, unlike the other three calls.
     */
    @POST("v1/employees/drop_back")
    Call<Envelope<AcsesPin>> dropKeyBack(@Body Map<String, Object> body);

    @POST("v1/employees/list_available_lockers")
    Call<Envelope<AcsesLockers>> listAvailableLockers(@Body Map<String, Integer> body);

    @POST("v1/employees/pickup")
    Call<Envelope<AcsesPin>> pickupKey(@Body Map<String, Integer> body);

}
