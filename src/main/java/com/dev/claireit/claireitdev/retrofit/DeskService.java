/*
 * Declares a single endpoint that posts a JSON map to create a receptionist entry and returns a
 * DeskCommunication wrapped in an Envelope.
 */
package com.dev.claireit.claireitdev.retrofit;

import com.dev.claireit.claireitdev.model.DeskCommunication;
import com.dev.claireit.claireitdev.model.Envelope;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface DeskService {
    @POST("v1/receptionists/create")
    Call<Envelope<DeskCommunication>> create(@Body Map<String, Object> payload);
}
