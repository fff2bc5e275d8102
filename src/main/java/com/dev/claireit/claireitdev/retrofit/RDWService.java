/*
 * Declares two GET lookups, each sending a kenteken query parameter and reading a JSON array into
 * a list. The leading slash makes Retrofit resolve each path from the host root.
 */
package com.dev.claireit.claireitdev.retrofit;

import com.dev.claireit.claireitdev.model.Brandstof;
import com.dev.claireit.claireitdev.model.Voertuigen;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface RDWService {

    @GET("/resource/m9d7-ebf2.json")
    Call<ArrayList<Voertuigen>> getCilindersWielbasis(@Query("kenteken") String kenteken);

    @GET("/resource/8ys7-d773.json")
    Call<ArrayList<Brandstof>> getBrandstof(@Query("kenteken") String kenteken);
}
