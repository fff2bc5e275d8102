/*
 * Declares the version 1 dealer endpoints: dealer and location details, documentation lists, the
 * tablet service-box widget, unread articles and a stripe-click report. Every call posts a JSON
 * map. Every call except the click report returns its data inside an Envelope.
 */
package com.dev.claireit.claireitdev.retrofit;

import com.dev.claireit.claireitdev.model.Article;
import com.dev.claireit.claireitdev.model.Dealer;
import com.dev.claireit.claireitdev.model.DealerDocumentations;
import com.dev.claireit.claireitdev.model.Envelope;
import com.dev.claireit.claireitdev.model.ServiceBox;

import java.util.ArrayList;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface DealerService {
    @POST("v1/dealers/details")
    Call<Envelope<Dealer>> dealerRequest(
        @Body Map<String, Integer> payload
    );

    @POST("v1/documentations/list")
    Call<Envelope<DealerDocumentations>> listDocumentations(@Body Map<String, Object> payload);

    @POST("v1/servicebox/widget/tablet")
    Call<Envelope<ServiceBox>> getServiceBox(@Body Map<String, Object> payload);

    /**
     * Uses a different path from dealerRequest but reads the reply into the same Dealer type.
     */
    @POST("v1/dealers/locations")
    Call<Envelope<Dealer>> locationsListRequest(
        @Body Map<String, Integer> payload
    );

    /**
     * The envelope holds a map from string keys to lists of articles.
     */
    @POST("v1/articles/unread/list")
    Call<Envelope<Map<String, ArrayList<Article>>>> listUnreadNews(@Body Map<String, Object> payload);

    @POST("v1/articles/stripe/clicked")
    Call<Object> stripeClicked(@Body Map<String, Object> payload);
}
