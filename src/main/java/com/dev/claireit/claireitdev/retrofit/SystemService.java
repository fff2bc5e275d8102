/*
 * Declares two support endpoints: one posts network metrics as a JSON map with an untyped reply,
 * the other fetches the current version settings in an Envelope.
 */
package com.dev.claireit.claireitdev.retrofit;

import com.dev.claireit.claireitdev.model.Envelope;
import com.dev.claireit.claireitdev.model.Version;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface SystemService {
    @POST("v1/support/network_metrics")
    Call<Object> postNetworkMetrics(@Body Map<String, Object> payload);

    @GET("v1/settings/versions/current")
    Call<Envelope<Version>> getVersioning();
}
