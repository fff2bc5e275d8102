/*
 * Shows the full detail of one past appointment: the last service-advisor remarks, interventions
 * split by whether the customer approved them, and car-check question results split into approved,
 * not approved and extra parts, each with images loaded in the background. setAppointmentId is the
 * entry point. It clears every section and cancels pending image downloads, then either draws at
 * once from the per-id appointment cache or fetches the appointment and then its car checks
 * through two chained requests before caching and drawing. The fields current and requested keep a
 * late network response from drawing over a newer selection. onFinishInflate must have run before
 * any display call, because every method dereferences the views it binds.
 */
package com.dev.claireit.claireitdev.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.activity.ClaireApplication;
import com.dev.claireit.claireitdev.model.Appointment;
import com.dev.claireit.claireitdev.model.Check;
import com.dev.claireit.claireitdev.model.Checks;
import com.dev.claireit.claireitdev.model.Envelope;
import com.dev.claireit.claireitdev.model.Image;
import com.dev.claireit.claireitdev.model.Intervention;
import com.dev.claireit.claireitdev.model.QuestionResult;
import com.dev.claireit.claireitdev.model.Status;
import com.dev.claireit.claireitdev.util.DownloadImageTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CarCheckHistoryExtraInfoView extends LinearLayout {
    /**
     * Width in pixels handed to each image download: the screen width minus 64 dp of horizontal
     * padding. For example, 1080 px at density 3.0 gives 360 dp, minus 64 is 296 dp, which is 888
     * px.
     */
    private int targetW;
    /**
     * Appointments keyed by id, filled by setAppointment and by completed fetches; a cache hit
     * skips all network calls, and this map is the only state saveState keeps.
     */
    private HashMap<Integer, Appointment> appointments = new HashMap<>();
    private LinearLayout mInterventions, mInterventionsNOK, mCarCheckNOK, mCarCheck, mCarCheckExtraParts;
    private TextView mInterventionsTitle, mCarCheckTitle, mInterventionsTitleNOK, mCarCheckTitleNOK, mCarCheckExtraPartsTitle;
    private TextView mRemarks;
    private TableRow mRemarksLine, mRemarksBorder;
    private TextView mCarCheckLine, mInterventionsLine, mCarCheckExtraPartsLine;
    private View mProgressView;

    /**
     * One task per image started by displayAppointment; tasks are kept only so they can be
     * cancelled when another appointment is chosen or clearTaskList is called.
     */
    private List<DownloadImageTask> imageTaskList = new ArrayList<>();
    /**
     * Id whose content is currently drawn, set only as the last step of displayAppointment; 0
     * until the first draw.
     */
    private int current = 0;

    /**
     * Id most recently passed to setAppointmentId, 0 until the first call.
     */
    private int requested = 0;

    /**
     * Kept for inflating items, showing toasts and obtaining the API client inside the callbacks.
     */
    private Context context;

    public CarCheckHistoryExtraInfoView(Context context) {
        super(context);
        this.context = context;
    }

    public CarCheckHistoryExtraInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public CarCheckHistoryExtraInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * Only the cache is stored, not current or requested, so after a restore nothing is drawn
     * until setAppointmentId is called again, and that call draws from the cache.
     */
    public void saveState(Bundle inState){
        inState.putSerializable("HISTORY_APPS", appointments);
    }

    /**
     * The map replaces the cache only when the bundle holds one; the view is not redrawn here.
     */
    public void restoreState(Bundle savedInstanceState){
        HashMap<Integer, Appointment> tmpA = (HashMap<Integer, Appointment>) savedInstanceState.getSerializable("HISTORY_APPS");
        if (tmpA != null) {
            appointments = tmpA;
        }
    }

    /**
     * Binds all section views once after inflation; setAppointmentId and displayAppointment rely
     * on these fields being set.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mProgressView = findViewById(R.id.progress_history_extra);
        mRemarksLine = findViewById(R.id.sa_remarks_line_extra);
        mRemarks = findViewById(R.id.sa_remarks_extra);
        mRemarksBorder = findViewById(R.id.sa_remarks_border_extra);

        mInterventionsTitle = findViewById(R.id.interventions_ok_title_extra);
        mCarCheckTitle = findViewById(R.id.car_check_interventions_ok_title_extra);

        mInterventionsTitleNOK = findViewById(R.id.interventions_nok_title_extra);
        mCarCheckTitleNOK = findViewById(R.id.car_check_interventions_nok_title_extra);
        mCarCheckExtraPartsTitle = findViewById(R.id.car_check_extra_parts_title_extra);

        mInterventions = findViewById(R.id.interventions_ok_extra);
        mCarCheck = findViewById(R.id.car_check_interventions_ok_extra);

        mInterventionsNOK = findViewById(R.id.interventions_nok_extra);
        mCarCheckNOK = findViewById(R.id.car_check_interventions_nok_extra);

        mCarCheckExtraParts = findViewById(R.id.car_check_extra_parts_extra);


        mCarCheckLine = findViewById(R.id.car_check_interventions_line_extra);
        mInterventionsLine = findViewById(R.id.interventions_line_extra);
        mCarCheckExtraPartsLine = findViewById(R.id.car_check_extra_parts_line_extra);

        // pxAdd holds 64 and is subtracted as dp, not px, before the result is scaled back to
        // pixels.
        float pxAdd = 32 * 2; //horizontal padding in dp
        float scale = getResources().getDisplayMetrics().density;
        //current screen width in px
        float currentWdPx = getResources().getDisplayMetrics().widthPixels;
        //available width in dp
        float dpiTarget = currentWdPx / scale - pxAdd;
        //calculate target image size
        targetW = (int) Math.ceil(dpiTarget * scale);
    }

    /**
     * Caching first means setAppointmentId finds the id and draws synchronously instead of
     * fetching; an earlier entry with the same id is overwritten.
     */
    public void setAppointment(Appointment appointment){
        appointments.put(appointment.getId(), appointment);
        setAppointmentId(appointment.getId());
    }

    /**
     * Example of the guard with a late response: with 5 shown, picking 7 sets requested to 7 and
     * starts a fetch. Picking 5 again passes the guard because requested is 7, and redraws 5 from
     * the cache. When 7 later arrives, it is only cached, because the check in the callback sees
     * that requested is no longer 7.
     */
    public void setAppointmentId(final int id) {
        // current changes only at the end of displayAppointment, so while a fetch is pending the
        // previous id still counts as current; picking it again then redraws it.
        if (current == id && requested == id) return;
        requested = id;

        // Every section is reset before either branch, so the previous appointment never stays
        // visible while a fetch is pending; displayAppointment only adds views and relies on this
        // reset.
        mRemarks.setVisibility(GONE);
        mRemarksLine.setVisibility(GONE);
        mRemarksBorder.setVisibility(GONE);
        mInterventions.removeAllViews();
        mInterventionsNOK.removeAllViews();

        // Downloads from the previous drawing are cancelled because their items were just removed.
        for (DownloadImageTask task : imageTaskList) {
            task.cancel(true);
        }
        imageTaskList.clear();

        mInterventions.setVisibility(View.GONE);
        mInterventionsTitle.setVisibility(View.GONE);
        mInterventionsNOK.setVisibility(View.GONE);
        mInterventionsTitleNOK.setVisibility(View.GONE);

        mCarCheck.removeAllViews();
        mCarCheckNOK.removeAllViews();
        mCarCheckExtraParts.removeAllViews();

        mCarCheckTitle.setVisibility(View.GONE);
        mCarCheck.setVisibility(View.GONE);

        mCarCheckNOK.setVisibility(View.GONE);
        mCarCheckTitleNOK.setVisibility(View.GONE);
        mCarCheckExtraParts.setVisibility(View.GONE);
        mCarCheckExtraPartsTitle.setVisibility(View.GONE);

        mCarCheckLine.setVisibility(View.GONE);
        mInterventionsLine.setVisibility(View.GONE);
        mCarCheckExtraPartsLine.setVisibility(View.GONE);

        // A cached id is drawn synchronously; otherwise the progress view is shown, and every
        // outcome of both callbacks hides it again.
        if (appointments.containsKey(id)) {
            displayAppointment(id);
        }else {
            mProgressView.setVisibility(View.VISIBLE);

            Map<String, Object> options = new HashMap<>();
            options.put("id", id);
            // The appointment is requested with its car and appointment status embedded;
            // displayAppointment reads the status through getAppointment_status.
            options.put("embed", "car,appointment_status");

            ClaireApplication
                    .getClientV2(context)
                    .getAppointment(options)
                    .enqueue(new Callback<Envelope<Appointment>>() {
                        @Override
                        public void onResponse(Call<Envelope<Appointment>> call, Response<Envelope<Appointment>> response) {
                            // A missing body or missing data is treated the same as an HTTP error:
                            // a toast and no caching.
                            Appointment app = null;
                            if (response.body() == null) {
                                app = null;
                            }else {
                                app = response.body().getData(new Appointment());
                            }
                            if (response.isSuccessful() && app != null){
                                    final Appointment finalApp = app;
                                    HashMap<String, Object> options = new HashMap<>();
                                    // The check lookup uses the id from the response, and the
                                    // checks are attached to that appointment before it is cached,
                                    // so a later cache hit has everything displayAppointment
                                    // iterates.
                                    options.put("appointment_id", app.getId());
                                    ClaireApplication
                                            .getClientV2(context)
                                            .getCarChecks(options)
                                            .enqueue(new Callback<Envelope<Checks>>() {
                                                @Override
                                                public void onResponse(Call<Envelope<Checks>> call, Response<Envelope<Checks>> response) {
                                                    Envelope<Checks> checks = response.body();
                                                    if (response.isSuccessful() && checks != null){
                                                        Checks carChecks = checks.getData(new Checks());
                                                        finalApp.set_checks(carChecks.getChecks());
                                                        // Cached even when the user has already moved on, so
                                                        // selecting this id again needs no fetch.
                                                        appointments.put(finalApp.getId(), finalApp);
                                                        // Draws only if this id is still the latest
                                                        // selection and was not already drawn in the
                                                        // meantime, for instance by setAppointment caching
                                                        // and showing the same id while this request was in
                                                        // flight.
                                                        if (requested == id && current != id) {
                                                            displayAppointment(id);
                                                        }
                                                    }else{
                                                        Toast.makeText(context, context.getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                                                    }
                                                    mProgressView.setVisibility(View.GONE);
                                                }

                                                @Override
                                                public void onFailure(Call<Envelope<Checks>> call, Throwable t) {
                                                    mProgressView.setVisibility(View.GONE);
                                                    Toast.makeText(context, context.getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                                                }
                                            });
                            }else{
                                Toast.makeText(context, context.getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                                mProgressView.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onFailure(Call<Envelope<Appointment>> call, Throwable t) {
                            Toast.makeText(context, context.getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                            mProgressView.setVisibility(View.GONE);
                        }
                    });
        }
    }

    /**
     * Precondition: id is in the cache and the sections were cleared by setAppointmentId; calling
     * this directly twice would append every item a second time.
     */
    public void displayAppointment(int id) {
        Appointment app = appointments.get(id);

        //display last sa_remarks
        if (app.getAppointment_status().getIdentifier() == 6) {
            //grab newest record
            Status lastStatus = app.getStatus_history().get(app.getStatus_history().size() - 1);
            // An empty remark leaves the whole remarks block hidden; otherwise the side line takes
            // the status colour, which Color.parseColor requires to be a colour string it
            // recognises.
            if (!lastStatus.getSa_remarks().equals("")) {
                mRemarks.setText(lastStatus.getSa_remarks());
                mRemarks.setVisibility(View.VISIBLE);

                mRemarksLine.setVisibility(View.VISIBLE);
                mRemarksBorder.setVisibility(View.VISIBLE);
                mRemarksLine.setBackgroundColor(Color.parseColor(app.getAppointment_status().getColor()));
            }
        }
        //add interventions on top
        if (app.getInterventions().size() > 0) {
            // An index loop is used because final-check images refer to their intervention by
            // position.
            for (int i = 0; i < app.getInterventions().size(); i++) {
                Intervention intervention = app.getInterventions().get(i);
                // Items go to the not-approved list unless customer_ok is set.
                LinearLayout holderView = mInterventionsNOK;
                if (intervention.isCustomer_ok()) {
                    holderView = mInterventions;
                }
                CarInterventionItem item = (CarInterventionItem) LayoutInflater
                        .from(context)
                        .inflate(R.layout.item_intervention_car_overview, holderView, false);

                item.setTexts(
                        intervention.getTitle(),
                        intervention.getDescription(),
                        intervention.getMechanic_notes(),
                        intervention.getPin_history()
                );

                // Every final-check image whose intervention index equals i is attached, so an
                // image with index 2 lands on the third intervention.
                for (Image img : app.getFinal_check_images()){
                    if (img.getIntervention_index() == i){
                        imageTaskList.add(item.addImage(img.getUrl(), targetW));
                    }
                }
                if (intervention.isCustomer_ok()) {
                    item.isApproved();
                }
                holderView.addView(item);
            }
        }
        //if there is inter items display view
        if (mInterventions.getChildCount() > 0) {
            mInterventionsTitle.setVisibility(View.VISIBLE);
            mInterventions.setVisibility(View.VISIBLE);
        }
        if (mInterventionsNOK.getChildCount() > 0) {
            mInterventionsTitleNOK.setVisibility(View.VISIBLE);
            mInterventionsNOK.setVisibility(View.VISIBLE);
        }
        //if there is interventions items display line
        if (mInterventions.getChildCount() > 0 || mInterventionsNOK.getChildCount() > 0) {
            mInterventionsLine.setVisibility(View.VISIBLE);
        }
        //add check items
        for (Check check : app.get_checks()) {
            for (QuestionResult q : check.getQuestion_items()) {
                // Hidden questions are skipped entirely and produce no item or image download.
                if (!q.isHidden()) {
                    //check if approved
                    LinearLayout holderView = mCarCheckNOK;
                    //check if extra part check
                    if (check.getChecklist().is_extra()) {
                        holderView = mCarCheckExtraParts;
                    }else if (q.isCustomer_approved()){
                        holderView = mCarCheck;
                    }

                    CarInterventionItem item = (CarInterventionItem) LayoutInflater
                            .from(context)
                            .inflate(R.layout.item_intervention_car_overview, holderView, false);

                    item.setTexts(
                            q.getTitle(),
                            q.getRaw(),
                            q.getMechanic_notes(),
                            q.getPin_history());
                    item.setIcon(q.getStatus());
                    item.addVideos(q.getVideo());
                    for (Image image : q.getImages()) {
                        imageTaskList.add(item.addImage(image.getUrl(), targetW));
                    }
                    if (q.isCustomer_approved()) {
                        item.isApproved();
                    }

                    holderView.addView(item);
                }
            }
        }
        //if there is car checks items display title
        if (mCarCheck.getChildCount() > 0) {
            mCarCheckTitle.setVisibility(View.VISIBLE);
            mCarCheck.setVisibility(View.VISIBLE);
        }
        if (mCarCheckNOK.getChildCount() > 0) {
            mCarCheckTitleNOK.setVisibility(View.VISIBLE);
            mCarCheckNOK.setVisibility(View.VISIBLE);
        }
        //if there is car check items display line
        if (mCarCheck.getChildCount() > 0 || mCarCheckNOK.getChildCount() > 0) {
            mCarCheckLine.setVisibility(View.VISIBLE);
        }

        if (mCarCheckExtraParts.getChildCount() > 0){
            mCarCheckExtraParts.setVisibility(View.VISIBLE);
            mCarCheckExtraPartsTitle.setVisibility(View.VISIBLE);
            mCarCheckExtraPartsLine.setVisibility(View.VISIBLE);
        }

        // Set only after drawing, so until this point setAppointmentId's guard still treats the id
        // as not yet shown.
        current = id;

    }


    /**
     * Cancels downloads without touching the drawn items; CarCheckHistoryView.clearTaskList
     * forwards to this.
     */
    public void clearTaskList(){
        for (DownloadImageTask task : imageTaskList) {
            task.cancel(true);
        }
        imageTaskList.clear();
    }
}
