/*
 * A single Retrofit endpoint that posts an integer map and returns an Envelope of VehicleOilNorm,
 * resolved against ApiClient's base URL.
 */
package com.dev.claireit.claireitdev.retrofit;

import com.dev.claireit.claireitdev.model.Envelope;
import com.dev.claireit.claireitdev.model.VehicleOilNorm;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface CarService {
    @POST("v1/ponoil/vehicle_oil_norm")
    Call<Envelope<VehicleOilNorm>> vehicleOilNorm(@Body Map<String, Integer> body);
}
