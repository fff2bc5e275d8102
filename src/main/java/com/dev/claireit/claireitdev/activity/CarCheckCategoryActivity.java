/*
 * Shows one question group of the current appointment's checklist, picked by the CATEGORY_GROUP_ID
 * extra, either as a single tyre-layout view or as one inflated view per question. All views share
 * a serializable GROUP_VIEW map, taken from the launching Intent or from the restored instance
 * state, and write their state into it. On back, or when a question collapses with save set, the
 * map is extended with this category's answers, pictures and videos. Back returns the map to the
 * caller as the result, while a saving collapse also writes it to a file with the appointment and
 * checklist. Views start other activities through one shared result launcher, and a _CALLER_ extra
 * routes each result back to the handler they registered.
 */
package com.dev.claireit.claireitdev.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.dialog.AttachmentDialogInterface;
import com.dev.claireit.claireitdev.dialog.AttachmentsDialog;
import com.dev.claireit.claireitdev.model.Appointment;
import com.dev.claireit.claireitdev.model.Checklist;
import com.dev.claireit.claireitdev.model.Dealer;
import com.dev.claireit.claireitdev.model.Location;
import com.dev.claireit.claireitdev.model.Note;
import com.dev.claireit.claireitdev.model.QuestionGroup;
import com.dev.claireit.claireitdev.model.User;
import com.dev.claireit.claireitdev.util.LocaleHelper;
import com.dev.claireit.claireitdev.util.MyActivityResultLauncher;
import com.dev.claireit.claireitdev.util.ProgressHelper;
import com.dev.claireit.claireitdev.view.ActivityResultInterface;
import com.dev.claireit.claireitdev.view.CarCheckGroupView;
import com.dev.claireit.claireitdev.view.CarCheckHeavyVanTyreGroupView;
import com.dev.claireit.claireitdev.view.CarCheckTruckTyreGroupView;
import com.dev.claireit.claireitdev.view.CarCheckTyreGroupView;
import com.dev.claireit.claireitdev.view.DuplicateQuestionInterface;
import com.dev.claireit.claireitdev.view.UploadProgressInterface;
import com.dev.claireit.claireitdev.view.UploadVideoInterface;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;
import com.zoho.desk.asap.ZDPortalHome;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CarCheckCategoryActivity extends AppCompatActivity implements UploadVideoInterface,
        DuplicateQuestionInterface, AttachmentDialogInterface, ActivityResultInterface,
        CarCheckGroupView.OnQuestionAnswerListener {

    /**
     * Kept so the anonymous Retrofit callbacks and the menu handlers can pass the activity as a
     * Context to Toast and Intent.
     */
    private CarCheckCategoryActivity self = this;
    private ActivityResultLauncher<Intent> activityResultLauncher;
    private View mProgressView;
    private LinearLayout mQuestionGroup;
    private QuestionGroup currentGroup;
    /**
     * Every question view built for this group, in creation order. Saving, getAnswers, getPictures
     * and getVideos all walk this list, and CarCheckGroupView indexes are positions in it.
     */
    private final List<UploadProgressInterface> questions = new ArrayList<>();
    private MenuItem tyrescanner;
    private MenuItem attachments;
    private MenuItem webclock;
    /**
     * Read from the launching Intent in onCreate and passed unchanged to every question view,
     * including duplicated ones.
     */
    private boolean isExtraParts = false;
    /**
     * Holds the GROUP_VIEW map that all views share. onCreate replaces it with the restored
     * bundle, or with a new bundle wrapping the Intent's map, so later reads see the same map
     * instance the views write into.
     */
    private Bundle savedState = new Bundle();
    /**
     * Maps a caller key to the launcher a view registered. A second registration with the same key
     * replaces the first handler.
     */
    private final HashMap<String, MyActivityResultLauncher> activityResultRegistry = new HashMap<>();
    /**
     * Indexes of question views that are currently expanded. While it is non-empty, back is
     * refused, and it is saved and restored across recreation.
     */
    private ArrayList<Integer> openedQuestions = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context newBase) {
        // A language code longer than one character forces that locale; otherwise LocaleHelper
        // picks its default for the base context.
        if(ClaireApplication.getUser(newBase).getLanguageCode().length() > 1) {
            super.attachBaseContext(LocaleHelper.onAttach(newBase, ClaireApplication.getUser(newBase).getLanguageCode()));
        }else {
            super.attachBaseContext(LocaleHelper.onAttach(newBase));
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // The map read here is the same instance held in savedState, so the views' saveState calls
        // update it in place before it is copied into outState.
        HashMap<String, Serializable> groupView = (HashMap<String, Serializable>) savedState.getSerializable("GROUP_VIEW");
        for (UploadProgressInterface question : questions) {
            question.saveState(groupView);
        }
        outState.putSerializable("GROUP_VIEW", groupView);
        outState.putSerializable("OPENED_QUESTIONS", openedQuestions);
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_car_check_category);

        // One launcher serves all views. A successful result with data goes to
        // dispatchActivityResult; a cancelled result, or one without data, only shows a retry
        // message.
        activityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null)
                        dispatchActivityResult(result.getData());
                    else {
                        Toast.makeText(this, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                    }
                });

        // COMPONENTS
        mProgressView = findViewById(R.id.carcheck_progress);
        mQuestionGroup = findViewById(R.id.questiongroup);

        Checklist checklist = ClaireApplication.getChecklist(this);
        Appointment appointment = ClaireApplication.getAppointment(this);
        // Without an appointment or a checklist, onCreate stops here, before the extras are read
        // or any question view is built.
        if (appointment == null || checklist == null) {
            return;
        }

        TextView woTextView = findViewById(R.id.woTextView);
        woTextView.append(" " + appointment.getWo_nr());
        TextView userTextView = findViewById(R.id.userTextView);
        userTextView.append(": "+ClaireApplication.getUser(this).getFirst_name()+ " " + ClaireApplication.getUser(this).getLast_name());

        isExtraParts = getIntent().getBooleanExtra("com.dev.claireit.claireitdev.EXTRA_IS_EXTRA_PARTS", false);


        // A missing extra gives 0, which the check below treats as invalid and which finishes the
        // activity.
        int category_id = getIntent().getIntExtra("CATEGORY_GROUP_ID", 0);
        // On first launch the instance state is null, so GROUP_VIEW must come from the Intent.
        // After recreation, the restored bundle already carries it and the list of opened
        // questions.
        savedState = savedInstanceState;
        if(savedState == null) {
            HashMap<String, Serializable> groupView = (HashMap<String, Serializable>) getIntent().getSerializableExtra("GROUP_VIEW");
            if (groupView != null) {
                savedState = new Bundle();
                savedState.putSerializable("GROUP_VIEW", groupView);
            }
        }else{
            // A bundle without OPENED_QUESTIONS gives null, so an empty list is put in place to
            // keep the size checks in onBackPressed and onQuestionOpen valid.
            openedQuestions = (ArrayList<Integer>) savedState.getSerializable("OPENED_QUESTIONS");
            if(openedQuestions == null)
                openedQuestions = new ArrayList<>();
        }
        QuestionGroup questionGroup = null;
        for (QuestionGroup group : checklist.getQuestion_groups()) {
            if (group.getId() == category_id) {
                questionGroup = group;
                break;
            }
        }

        // The screen cannot work without a GROUP_VIEW map and a matching group with a positive id,
        // so in any of these cases it closes immediately.
        if (savedState == null || savedState.getSerializable("GROUP_VIEW") == null || category_id < 1 || questionGroup == null) {
            finish();
            return;
        }
        processQuestionGroup(questionGroup);
    }

    // Routes a result back to the launcher registered under the caller key
    public void dispatchActivityResult(Intent data){
        // The key is whatever registerActivityResult stamped on the outgoing Intent. The result
        // only reaches a view if the returned Intent still carries that extra; unknown or missing
        // keys are dropped.
        String caller = data.getStringExtra("_CALLER_");
        if(activityResultRegistry.containsKey(caller))
            activityResultRegistry.get(caller).launch(data);
    }

    /**
     * Stores the view's handler under its key and hands back a wrapper. Launching through the
     * wrapper tags the Intent with the key and starts it on the activity's single launcher, so the
     * result can be matched to the handler.
     */
    @Override
    public MyActivityResultLauncher registerActivityResult(final String key, MyActivityResultLauncher activityResultLauncher){
        activityResultRegistry.put(key, activityResultLauncher);
        return new MyActivityResultLauncher() {
            @Override
            public void launch(Intent intent) {
                intent.putExtra("_CALLER_", key);
                CarCheckCategoryActivity.this.activityResultLauncher.launch(intent);
            }
        };
    }

    /**
     * The progress view is shown and hidden on the same thread around the build.
     * invalidateOptionsMenu makes the menu run onPrepareOptionsMenu again for the new group.
     */
    public void processQuestionGroup(QuestionGroup questionGroup) {
        showProgress(true);
        displayQuestionGroup(questionGroup);
        invalidateOptionsMenu();
        showProgress(false);
    }
    private void showProgress(boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }
    /**
     * Builds question_id, then axle or 0, then tyre_position or question_order, leading to the
     * merged field map. For example, a tyre {question_id:12, tyre_position:3} with no truck_axle
     * lands at [12][0][3], and a plain {question_id:5, question_order:2} lands at [5][0][2].
     * Entries with the same three keys are merged with putAll, so later fields win.
     */
    public HashMap<Integer, Map<Integer, Map<Integer,Map<String, Object>>>> getAnswers(){
        HashMap<Integer, Map<Integer,Map<Integer,Map<String, Object>>>> answers = new HashMap<>();
        for(UploadProgressInterface progress : questions){
            if(progress.isTyreGroup()){
                List<Map<String, Object>> tires = progress.getResults();
                for(Map<String, Object> tire : tires){
                    // The casts unbox Integer values, so every tyre map must contain question_id
                    // and tyre_position. A missing key throws NullPointerException.
                    final int key = (int)tire.get("question_id");
                    final int truckIndex = (int)tire.get("tyre_position");
                    final int pos = tire.containsKey("truck_axle") ? (int)tire.get("truck_axle") : 0;
                    if(!answers.containsKey(key))
                        answers.put(key, new HashMap<>());
                    if(!answers.get(key).containsKey(pos))
                        answers.get(key).put(pos, new HashMap<>());
                    if(!answers.get(key).get(pos).containsKey(truckIndex))
                        answers.get(key).get(pos).put(truckIndex, new HashMap<>());
                    Map<String, Object> existingTire = answers.get(key).get(pos).get(truckIndex);
                    existingTire.putAll(tire);
                }
            }else {
                // Plain questions always use axle slot 0, so they share the same three-level shape
                // as tyre answers.
                Map<String, Object> ids = progress.getResult();
                int key = (int) ids.get("question_id");
                int pos = (int) ids.get("question_order");
                if (!answers.containsKey(key))
                    answers.put(key, new HashMap<>());
                if (!answers.get(key).containsKey(0))
                    answers.get(key).put(0, new HashMap<>());
                if (!answers.get(key).get(0).containsKey(pos))
                    answers.get(key).get(0).put(pos, new HashMap<>());
                answers.get(key).get(0).get(pos).putAll(ids);
            }
        }
        return answers;
    }

    /**
     * Copies second into main level by level, creating missing inner maps. At the leaves it uses
     * putAll, so fields from second overwrite same-named fields already in main.
     */
    private void merge(Map<Integer, Map<Integer, Map<Integer,Map<String, String>>>> main, Map<Integer, Map<Integer, Map<Integer,Map<String, String>>>> second){
        for(int key : second.keySet()){
            if(!main.containsKey(key))
                main.put(key, new HashMap<>());
            for(int pos : second.get(key).keySet()){
                if(!main.get(key).containsKey(pos))
                    main.get(key).put(pos, new HashMap<>());
                for(int truckIndex : second.get(key).get(pos).keySet()){
                    if(!main.get(key).get(pos).containsKey(truckIndex))
                        main.get(key).get(pos).put(truckIndex, new HashMap<>());
                    main.get(key).get(pos).get(truckIndex).putAll(second.get(key).get(pos).get(truckIndex));
                }
            }
        }
    }
    public HashMap<Integer, Map<Integer, Map<Integer, Map<String, String>>>> getPictures() {
        HashMap<Integer, Map<Integer, Map<Integer, Map<String, String>>>> pictures = new HashMap<>();
        for (UploadProgressInterface question : questions) {
            // Each view returns its own nested picture map, and merge folds these maps into one,
            // keyed the same way as getAnswers.
            Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>> questionPics = question.getPictures(0, 0);
            merge(pictures, questionPics);
        }
        return pictures;
    }
    public HashMap<Integer, Map<Integer, Map<Integer, Map<String, String>>>> getVideos() {
        HashMap<Integer, Map<Integer, Map<Integer, Map<String, String>>>> videos = new HashMap<>();
        for (UploadProgressInterface question : questions) {
            // Same fold as getPictures, applied to each view's videos.
            Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>> questionPics = question.getVideos(0, 0);
            merge(videos, questionPics);
        }
        return videos;
    }
    public void displayQuestionGroup(QuestionGroup questionGroup) {
        setTitle(questionGroup.getName());
        currentGroup = questionGroup;
        List<QuestionGroup.Question> questions = questionGroup.getQuestions();
        // The local list shadows the questions field. Sorting by getOrder sets the order in which
        // the per-question views are added below; the field this.questions is the one that
        // collects the views.
        questions.sort(Comparator.comparingInt(QuestionGroup.Question::getOrder));
        HashMap<String, Serializable> groupView = (HashMap<String, Serializable>) savedState.getSerializable("GROUP_VIEW");
        // The three tyre layouts are tested in this order and the first match wins. Each layout
        // renders the whole group as one view at index 0, and any other group gets one view per
        // question.
        if(questionGroup._isTyreGroup()){
            CarCheckTyreGroupView carCheckTyreGroupView = new CarCheckTyreGroupView(this);
            carCheckTyreGroupView.setId(View.generateViewId());
            this.questions.add(carCheckTyreGroupView);
            carCheckTyreGroupView.setIndex(0);
            carCheckTyreGroupView.setQuestion(questionGroup, isExtraParts, groupView);
            carCheckTyreGroupView.setOnAnswerChangeListener(this);
            mQuestionGroup.addView(carCheckTyreGroupView);
        }else if(questionGroup._isTruckTyreGroup()) {
            CarCheckTruckTyreGroupView carCheckTyreGroupView = new CarCheckTruckTyreGroupView(this);
            carCheckTyreGroupView.setId(View.generateViewId());
            this.questions.add(carCheckTyreGroupView);
            carCheckTyreGroupView.setIndex(0);
            carCheckTyreGroupView.setQuestion(questionGroup, isExtraParts, groupView);
            carCheckTyreGroupView.setOnAnswerChangeListener(this);
            mQuestionGroup.addView(carCheckTyreGroupView);
        }else if(questionGroup._isHeavyVanGroup()){
            CarCheckHeavyVanTyreGroupView carCheckTyreGroupView = new CarCheckHeavyVanTyreGroupView(this);
            carCheckTyreGroupView.setId(View.generateViewId());
            this.questions.add(carCheckTyreGroupView);
            carCheckTyreGroupView.setIndex(0);
            carCheckTyreGroupView.setQuestion(questionGroup, isExtraParts, groupView);
            carCheckTyreGroupView.setOnAnswerChangeListener(this);
            mQuestionGroup.addView(carCheckTyreGroupView);
        }
        else{
            for (QuestionGroup.Question question : questions) {
                CarCheckGroupView query = (CarCheckGroupView) LayoutInflater.from(this).inflate(R.layout.view_car_check_group, mQuestionGroup, false);
                query.setId(View.generateViewId());
                query.setQuestion(question, questionGroup, isExtraParts, groupView, this);
                query.setOnAnswerChangeListener(this);
                this.questions.add(query);
                // The view was just appended, so indexOf gives its position in this.questions,
                // which the view later reports to onQuestionOpen and onQuestionCollapse.
                query.setIndex(this.questions.indexOf(query));
                mQuestionGroup.addView(query);
            }
        }


    }

    public void openAttachmentsDialog() {
        AttachmentsDialog dialog;
        // Any exception while showing the dialog is swallowed, and nothing is shown to the user.
        try {
            dialog = new AttachmentsDialog();
            dialog.show(getSupportFragmentManager(), "AttachmentsDialog");
        } catch (Exception e) {
            return;
        }
    }

    public void openQRLoginScanner() {
        try {
            // The scanner is limited to QR codes. A successful scan passes the raw text to
            // handleResult, and a failed scan shows a communication error.
            GmsBarcodeScannerOptions options =
                    new GmsBarcodeScannerOptions.Builder()
                            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                            .build();
            GmsBarcodeScanner scanner = GmsBarcodeScanning.getClient(this, options);
            scanner.startScan().addOnSuccessListener(
                            barcode -> {
                                // Task completed successfully
                                String rawValue = barcode.getRawValue();
                                handleResult(rawValue);
                            })
                    .addOnFailureListener(
                            e -> {
                                Toast.makeText(this, getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                            });
        }catch (Exception e){

        }

    }

    public void handleResult(String rawToken){
        // Null or empty scan text, or no current appointment, ends the call without any request.
        if (rawToken == null || rawToken.equals(""))
            return;

        Appointment appointment = ClaireApplication.getAppointment(this);
        if(appointment == null)
            return;
        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("token", rawToken);
        parameters.put("appointment_id", appointment.getId());

        // Sends the token with the appointment id asynchronously. Only an unsuccessful response or
        // a network failure gives feedback; success is silent.
        Call<Object> call = ClaireApplication.getAuthClient(this).scanLoginQRCode(parameters);
        call.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(@NonNull Call<Object> call, @NonNull Response<Object> response) {
                if (!response.isSuccessful())
                    Toast.makeText(self, getString(R.string.com_error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(@NonNull Call<Object> call, @NonNull Throwable t) {
                Toast.makeText(self, getString(R.string.com_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_ticket:
                if (ClaireApplication.getDeskInstance(getApplication()).isUserSignedIn()) {
                    ZDPortalHome.show(this);
                } else {
                    Toast.makeText(self, getString(R.string.could_not_connect_to_support), Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.back:
                onBackPressed();
                return true;
            case R.id.action_tyrescanner:
                openTyreScannerReport();
                return true;
            case R.id.action_webclock:
                Dealer dealer = ClaireApplication.getDealer(this);
                Location location = ClaireApplication.getLocation(this);
                User user = ClaireApplication.getUser(this);
                Appointment appointment = ClaireApplication.getAppointment(this);

                if(dealer == null || location == null || user == null || appointment == null){
                    return true;
                }
                // Fills the dealer's web-clock template by plain text replacement: @omgvid becomes
                // the location's web-clock id, @mwnt the user's DMS number, and @dsornr the work
                // order number. The result is then opened in a browser.
                String webClockURL = dealer.getWeb_clock_url().replace("@omgvid", "" + location.getWeb_clock_omgeving_id()).replace("@mwnt", user.getDms_nr()).replace("@dsornr", appointment.getWo_nr());

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webClockURL));
                startActivity(browserIntent);
                return true;
            case R.id.action_dealer_doc:
                startActivity(new Intent(self, DealerDocumentationListActivity.class));
                return true;
            case R.id.action_qr_login:
                openQRLoginScanner();
                return true;
            case R.id.action_interventions:
                // Opens the car overview with the HEADLESS flag set to true.
                Intent intent = new Intent(self, CarOverviewActivity.class);
                intent.putExtra("com.dev.claireit.claireitdev.HEADLESS", true);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    private void openTyreScannerReport(){
        Appointment appointment = ClaireApplication.getAppointment(this);
        if(appointment == null)
            return;
        // Only the first note with type id 8 is checked. If that note has no attachments, nothing
        // opens, even when a later type-8 note has some.
        for(Note note : appointment.getNotes()){
            if(note.getAppointment_note_type_id() == 8){
                if(!note.getAttachments().isEmpty()){
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(note.getAttachments().get(0).getUrl()));
                    startActivity(browserIntent);
                }
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // These item references are cached for processMenuOptions and onPrepareOptionsMenu, which
        // run only after this inflation.
        getMenuInflater().inflate(R.menu.menu_carcheckcategory, menu);
        tyrescanner = menu.findItem(R.id.action_tyrescanner);
        attachments = menu.findItem(R.id.action_attachments);
        webclock = menu.findItem(R.id.action_webclock);
        processMenuOptions();
        return true;
    }

    public void processMenuOptions(){
        Location location = ClaireApplication.getLocation(this);
        Dealer dealer = ClaireApplication.getDealer(this);
        User user = ClaireApplication.getUser(this);
        if(dealer == null || location == null || user == null)
            return;

        // Shows the web clock only when the location id is positive and both the URL template and
        // the user's DMS number are non-empty. This method only ever makes the item visible; it
        // never hides it.
        if(location.getWeb_clock_omgeving_id() > 0 && dealer != null && !dealer.getWeb_clock_url().equals("") && user != null && !user.getDms_nr().equals(""))
            webclock.setVisible(true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int attachmentCount = 0;
        Appointment appointment = ClaireApplication.getAppointment(this);
        if(appointment != null) {
            // Unlike openTyreScannerReport, this loop skips type-8 notes that have no attachments
            // and shows the scanner item for the first one that has any.
            for(Note note : appointment.getNotes()){
                if(note.getAppointment_note_type_id() == 8){
                    if(!note.getAttachments().isEmpty()){
                        tyrescanner.setVisible(true);
                        break;
                    }
                }
            }
            if(!appointment.getAttachments().isEmpty() || !appointment.getCar().getAttachments().isEmpty()) {
                // The badge counts appointment and car attachments together, for example 2 + 1 =
                // 3. When both lists are empty the count stays 0.
                attachmentCount = appointment.getAttachments().size() + appointment.getCar().getAttachments().size();
            }
        }else{
            Toast.makeText(self, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
        }

        // The action view is set again on every prepare, so the badge text and click listener are
        // rebuilt each time the menu is invalidated.
        attachments.setActionView(R.layout.attachment_menu_layout);
        TextView counter = attachments.getActionView().findViewById(R.id.actionbar_notification_text);
        counter.setText("" + attachmentCount);
        attachments.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAttachmentsDialog();
            }
        });
        return true;
    }
    @Override
    public void setUploadingVideo(boolean uploadingVideo) {
    }
    @Override
    public void startNextVideoUpload() {
    }
    @Override
    public void duplicate(QuestionGroup.Question question) {
        try {
            if(currentGroup == null || !currentGroup.getQuestions().contains(question))
                return;
            // The copy comes from the group model, so it is also part of currentGroup's question
            // list. The new view reads the same shared GROUP_VIEW map as the others.
            QuestionGroup.Question newQuestion = currentGroup.duplicateQuestion(question);
            CarCheckGroupView query = (CarCheckGroupView) LayoutInflater.from(CarCheckCategoryActivity.this).inflate(R.layout.view_car_check_group, mQuestionGroup, false);
            query.setId(View.generateViewId());
            query.setQuestion(newQuestion, currentGroup, isExtraParts, (HashMap<String, Serializable>) savedState.getSerializable("GROUP_VIEW"), this);
            query.setOnAnswerChangeListener(CarCheckCategoryActivity.this);
            // Insert the copy right after the last view of the same question
            for(int i = mQuestionGroup.getChildCount() - 1; i > -1; i--){
                CarCheckGroupView group = (CarCheckGroupView) mQuestionGroup.getChildAt(i);
                // Copies match the original by id and initial order, so a new duplicate goes after
                // the earlier copies of that question. If no child matches, the new view is never
                // added.
                if(group.question.getId() == question.getId() && group.question.getInitialOrder() == question.getInitialOrder()){
                    CarCheckCategoryActivity.this.questions.add(query);
                    // The copy is appended to this.questions even though it sits mid-layout, so
                    // its index is its position in that list, not its position on screen.
                    query.setIndex(CarCheckCategoryActivity.this.questions.indexOf(query));
                    mQuestionGroup.addView(query, i + 1);
                    mQuestionGroup.invalidate();
                    return;
                }
            }
        }catch (Exception e){

        }
    }
    @Override
    public void remove(QuestionGroup.Question question) {
        try {
            if(currentGroup != null && currentGroup.getQuestions().contains(question)){
                for(int i = 0; i < mQuestionGroup.getChildCount(); i++){
                    CarCheckGroupView group = (CarCheckGroupView) mQuestionGroup.getChildAt(i);
                    // Matching here uses the current order. Removal keeps the model,
                    // this.questions, the layout and the saved map in step.
                    if(group.question.getId() == question.getId() && group.question.getOrder() == question.getOrder()){
                        currentGroup.getQuestions().remove(question);
                        CarCheckCategoryActivity.this.questions.remove(group);
                        mQuestionGroup.removeViewAt(i);
                        mQuestionGroup.invalidate();
                        HashMap<String, Serializable> groupView = (HashMap<String, Serializable>) savedState.getSerializable("GROUP_VIEW");
                        // The saved-state key joins title, order, id and group name. For example,
                        // "Brakes", 2, 14 and "Front" give "Brakes214Front".
                        String id = question.getTitle() + question.getOrder() + question.getId() + currentGroup.getName();
                        groupView.remove(id);
                        savedState.putSerializable("GROUP_VIEW", groupView);
                        // After the removal, the first remaining view writes the shared state to
                        // file. If no view is left, the call fails and the catch below swallows
                        // the error.
                        CarCheckGroupView cGroup = (CarCheckGroupView) mQuestionGroup.getChildAt(0);
                        cGroup.saveStateToFile();
                        return;
                    }
                }
            }
        }catch (Exception e){

        }
    }
    @Override
    public void attachmentAdded() {
        // Forces onPrepareOptionsMenu to run again so the attachment badge shows the new count.
        invalidateOptionsMenu();
    }
    @Override
    public void onBackPressed() {
        // Leaving is refused while any question is expanded, because an open question may hold
        // answers that are not yet saved.
        if(openedQuestions.size() > 0) {
            Toast.makeText(this, getString(R.string.close_opened_questions), Toast.LENGTH_SHORT).show();
            return;
        }
        if(currentGroup != null){
            // In tyre layouts each tyre view commits its answers with answer() before the state is
            // gathered below.
            if(currentGroup._isTyreGroup() || currentGroup._isTruckTyreGroup() || currentGroup._isHeavyVanGroup()) {
                for (UploadProgressInterface question : questions) {
                    if (question.isTyreGroup())
                        question.answer();
                }
            }
        }
        int category_id = getIntent().getIntExtra("CATEGORY_GROUP_ID", 0);
        Intent groupResult = new Intent();
        groupResult.putExtra("GROUP_VIEW", getUpdatedGroupView(category_id));
        groupResult.putExtra("CATEGORY_GROUP_ID", category_id);
        // The caller gets the updated GROUP_VIEW map and the category id back as an OK result.
        setResult(RESULT_OK, groupResult);
        finish();
    }

    /**
     * Each view saves into the shared map. Then this category's entry is replaced in
     * CATEGORIES_ANSWERS, CATEGORIES_PICTURES and CATEGORIES_VIDEOS, and other categories' entries
     * are kept. The same map instance from savedState is modified and returned.
     */
    private HashMap<String, Serializable> getUpdatedGroupView(int category_id){
        HashMap<String, Serializable> groupView = (HashMap<String, Serializable>) savedState.getSerializable("GROUP_VIEW");
        for (UploadProgressInterface question : questions) {
            question.saveState(groupView);
        }
        HashMap<Integer, HashMap<Integer, Map<Integer, Map<Integer, Map<String, Object>>>>> answers = (HashMap<Integer, HashMap<Integer, Map<Integer, Map<Integer, Map<String, Object>>>>>) groupView.get("CATEGORIES_ANSWERS");
        if(answers == null)
            answers = new HashMap<>();
        answers.put(category_id, getAnswers());
        groupView.put("CATEGORIES_ANSWERS", answers);
        HashMap<Integer, HashMap<Integer, Map<Integer, Map<Integer, Map<String, String>>>>> pictures = (HashMap<Integer, HashMap<Integer, Map<Integer, Map<Integer, Map<String, String>>>>>) groupView.get("CATEGORIES_PICTURES");
        if(pictures == null)
            pictures = new HashMap<>();
        pictures.put(category_id, getPictures());
        groupView.put("CATEGORIES_PICTURES", pictures);
        HashMap<Integer, HashMap<Integer, Map<Integer, Map<Integer, Map<String, String>>>>> videos = (HashMap<Integer, HashMap<Integer, Map<Integer, Map<Integer, Map<String, String>>>>>) groupView.get("CATEGORIES_VIDEOS");
        if(videos == null)
            videos = new HashMap<>();
        videos.put(category_id, getVideos());
        groupView.put("CATEGORIES_VIDEOS", videos);

        return (HashMap) groupView;
    }

    @Override
    public void onQuestionOpen(int index) {
        // The contains check keeps each index at most once, so a single non-saving collapse clears
        // it.
        if(!openedQuestions.contains(index))
            openedQuestions.add(index);
    }

    @Override
    public void onQuestionCollapse(int index, boolean save) {
        // A saving collapse writes a snapshot of the appointment, the checklist and the refreshed
        // GROUP_VIEW to that appointment's saved-state file. FileOutputStream without append
        // replaces the previous contents. Any failure is reported with a short message.
        if(save){
            try {
                Appointment appointment = ClaireApplication.getAppointment(this);
                HashMap<String, Object> saveStateData = new HashMap<>();
                saveStateData.put("TYPE", "CAR_CHECK");
                saveStateData.put("APPOINTMENT", appointment);
                saveStateData.put("CHECKLIST", ClaireApplication.getChecklist(this));
                saveStateData.put("GROUP_VIEW", getUpdatedGroupView(getIntent().getIntExtra("CATEGORY_GROUP_ID", 0)));
                File f = ProgressHelper.GetSavedStateFile(this, appointment.getId());
                try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(f))) {
                    oos.writeObject(saveStateData);
                }
            }catch (Exception e){
                Toast.makeText(this, getString(R.string.cannot_save_progress), Toast.LENGTH_SHORT).show();
            }
        }else{
            // The cast selects List.remove(Object) rather than remove(int). For example, with the
            // list [5], removing index 5 by position would throw, while removing the value 5
            // empties the list. A collapse with save set leaves the index in the list.
            openedQuestions.remove((Integer) index);
        }
    }
}
