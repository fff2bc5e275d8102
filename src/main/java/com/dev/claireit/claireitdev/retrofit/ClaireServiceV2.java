/*
 * Declares the version 2 REST endpoints as a Retrofit interface. Retrofit builds the
 * implementation, and each method only returns a Call, which does nothing until the caller
 * executes or enqueues it. Most requests send a JSON map as the body, so the callers set the keys
 * each endpoint expects. Typed responses come wrapped in Envelope. Calls whose result is only
 * checked for success use Call<Object>. The five upload methods share one multipart shape: a file
 * part plus a text part named path.
 */
package com.dev.claireit.claireitdev.retrofit;

import com.dev.claireit.claireitdev.model.Appointment;
import com.dev.claireit.claireitdev.model.Appointments;
import com.dev.claireit.claireitdev.model.Car;
import com.dev.claireit.claireitdev.model.Checklist;
import com.dev.claireit.claireitdev.model.Checklists;
import com.dev.claireit.claireitdev.model.Checks;
import com.dev.claireit.claireitdev.model.Envelope;
import com.dev.claireit.claireitdev.model.HistoryAppointments;
import com.dev.claireit.claireitdev.model.Location;
import com.dev.claireit.claireitdev.model.Roles;
import com.dev.claireit.claireitdev.model.SearchResult;
import com.dev.claireit.claireitdev.model.Statuses;
import com.dev.claireit.claireitdev.model.Tyre;
import com.dev.claireit.claireitdev.model.Url;

import java.util.ArrayList;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;

public interface ClaireServiceV2 {
    /**
     * Takes an Object-valued map, so callers can mix numbers, strings and lists in one body.
     * Methods typed with Integer or String maps accept only that value type.
     */
    @POST("v2/checks/list")
    Call<Envelope<Checks>> getCarChecks(@Body Map<String, Object> payload);

    @POST("v2/cars/get_checks")
    Call<Envelope<HistoryAppointments>> getCarChecksHistory(@Body Map<String, Integer> payload);

    @POST("v2/appointments/view")
    Call<Envelope<Appointment>> getAppointment(@Body Map<String, Object> payload);

    @PUT("v2/cars/update")
    Call<Envelope<Car>> carUpdateRequest(@Body Map<String, Object> payload);

    @POST("v2/appointments/list_daily")
    Call<Envelope<Appointments>> listAppointments(@Body Map<String, Object> payload);

    @POST("v2/appointments/search")
    Call<Envelope<ArrayList<SearchResult>>> searchAppointments(@Body Map<String, Object> payload);

    @POST("v2/tyres/list_newer")
    Call<Envelope<ArrayList<Tyre>>> listTyres(@Body Map<String, String> payload);

    /**
     * Returns Call<Object>, so the response body is handed over untyped. Callers that need fields
     * must read them from that generic object.
     */
    @POST("v2/appointments/update")
    Call<Object> appointmentUpdate(@Body Map<String, Object> payload);

    @GET("v2/app_statuses/list")
    Call<Envelope<Statuses>> getStatuses();

    @GET("v2/iam/roles")
    Call<Envelope<Roles>> getRoles();

    @POST("v2/iam/update_user")
    Call<Object> updateUser(@Body Map<String, String> payload);

    @POST("v2/devices/save")
    Call<Object> updateDevice(@Body Map<String, String> payload);

    @POST("v2/checks/create")
    Call<Object> createCheck(@Body Map<String, Object> payload);

    @POST("v2/checks/update_question_item")
    Call<Object> updateFinalInterventionQuestion(@Body Map<String, Object> payload);

    @POST("v2/appointments/initiate_check")
    Call<Object> initiateCheckRequest(@Body Map<String, Integer> payload);

    /**
     * Hits the same locations/details path as getLocation. Here the embed=checklist query is added
     * and the response is read as Checklists instead of Location.
     */
    @POST("v2/locations/details?embed=checklist")
    Call<Envelope<Checklists>> checklistListRequest(@Body Map<String, Object> payload);

    @POST("v2/checklists/view?embed=question_group")
    Call<Envelope<Checklist>> questionListRequest(@Body Map<String, Object> payload);

    @POST("v2/locations/details")
    Call<Envelope<Location>> getLocation(@Body Map<String, Integer> payload);

    @POST("v2/iam/update_location")
    Call<Object> userEditRequest(@Body Map<String, Integer> payload);

    /**
     * The unfinished-check flow uses three paths under unfinished_checks: create here, pause in
     * pauseResumedCheck and resume in resumePausedCheck, each with its own body map.
     */
    @POST("v2/unfinished_checks/create")
    Call<Object> pauseCheck(@Body Map<String, Object> payload);

    @POST("v2/unfinished_checks/pause")
    Call<Object> pauseResumedCheck(@Body Map<String, Integer> payload);

    @POST("v2/unfinished_checks/resume")
    Call<Object> resumePausedCheck(@Body Map<String, Integer> payload);

    @POST("v2/cars/switch_tyres")
    Call<Object> switchTyres(@Body Map<String, Object> payload);

    @POST("v2/tyres/update_replacement")
    Call<Object> updateReplacement(@Body Map<String, Object> payload);

    @POST("v2/checks/get_extra_list")
    Call<Envelope<Checklist>> getExtraPartChecklist(@Body Map<String, Integer> payload);

    /**
     * The callbackUrl argument is sent as the multipart text part named path, next to the file
     * part. The reply carries a Url inside its Envelope.
     */
    @Multipart
    @POST("v2/files/upload_pin_note_attachment")
    Call<Envelope<Url>> uploadPinNoteAttachment(@Part MultipartBody.Part body, @Part("path") RequestBody callbackUrl);

    @Multipart
    @POST("v2/files/upload_appointment_attachment")
    Call<Envelope<Url>> uploadAppointmentAttachment(@Part MultipartBody.Part body, @Part("path") RequestBody callbackUrl);

    @Multipart
    @POST("v2/files/upload_question_result_file")
    Call<Envelope<Url>> uploadQuestionResultFile(@Part MultipartBody.Part body, @Part("path") RequestBody callbackUrl);

    @Multipart
    @POST("v2/files/upload_car_picture")
    Call<Envelope<Url>> uploadCarPicture(@Part MultipartBody.Part body, @Part("path") RequestBody callbackUrl);

    @Multipart
    @POST("v2/files/upload_unfinished_checks")
    Call<Envelope<Url>> uploadUnfinishedChecks(@Part MultipartBody.Part body, @Part("path") RequestBody callbackUrl);
}
