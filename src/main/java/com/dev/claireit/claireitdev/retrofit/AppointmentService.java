/*
 * Retrofit endpoints that each POST a JSON body serialised from a map. The attachment calls return
 * untyped Gson results, while the assigned-count and pin-note calls unwrap into Envelope models.
 */
package com.dev.claireit.claireitdev.retrofit;

import com.dev.claireit.claireitdev.model.AssignedCount;
import com.dev.claireit.claireitdev.model.Envelope;
import com.dev.claireit.claireitdev.model.Pin;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface AppointmentService {

    @POST("v1/notes/attachment/create")
    Call<Object> createAppointmentAttachment(@Body Map<String, Object> reqBody);

    @POST("v1/notes/attachment/update")
    Call<Object> updateAppointmentAttachment(@Body Map<String, Object> reqBody);

    /**
     * Each value in the body map must be an Integer; Gson writes the map as a flat JSON object.
     */
    @POST("v1/dayplanner/mechanics/assigned_count")
    Call<Envelope<AssignedCount>> assignedCount(@Body Map<String, Integer> body);

    @POST("v1/pins/add_note")
    Call<Envelope<Pin>> addPinNote(@Body Map<String, Object> body);
}
