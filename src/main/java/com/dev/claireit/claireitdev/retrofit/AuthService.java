/*
 * Retrofit POST endpoints under the session and QR paths. Three log-in variants post string maps
 * and each returns an Envelope of AuthToken, alongside a current-user lookup.
 */
package com.dev.claireit.claireitdev.retrofit;

import com.dev.claireit.claireitdev.model.AuthToken;
import com.dev.claireit.claireitdev.model.Envelope;
import com.dev.claireit.claireitdev.model.User;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface AuthService {

    @POST("v1/session/login/credentials")
    Call<Envelope<AuthToken>> getToken(@Body Map<String, String> data);

    @POST("v1/session/login/google_sign_in")
    Call<Envelope<AuthToken>> getGoogleToken(@Body Map<String, String> data);

    @POST("v1/session/login/microsoft_sign_in")
    Call<Envelope<AuthToken>> getMicrosoftToken(@Body Map<String, String> data);

    @POST("v1/session/me")
    Call<Envelope<User>> getMe(@Body Object obj);

    @POST("v1/qr/scan")
    Call<Object> scanLoginQRCode(@Body Map<String, Object> reqBody);
}
