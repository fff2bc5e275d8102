/*
 * Shows the car's tyre sets on the car and in storage as four two-tyre tables, and swaps them when
 * asked. setQuestion is the entry point: it draws the tables, sets the hasCar and hasGarage flags
 * that gate switchTyres, and restores the answered flag and check id saved by saveState under the
 * same key. updateTables reads tyre details from a local SQLite database through the shared db
 * handle, which setDB opens and onDetachedFromWindow closes. getClaireResult reports the current
 * on-car and storage profiles; the image and video members report that this view has nothing to
 * upload.
 */
package com.dev.claireit.claireitdev.view;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.activity.ClaireApplication;
import com.dev.claireit.claireitdev.model.Appointment;
import com.dev.claireit.claireitdev.model.Car;
import com.dev.claireit.claireitdev.model.QuestionGroup;
import com.dev.claireit.claireitdev.model.Tyre;
import com.dev.claireit.claireitdev.model.TyreProfile;
import com.dev.claireit.claireitdev.util.SQLiteHelper;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  The Component to handle and display the car tyres (and carry out the tyre swap, if necessary)
 */

public class CarCheckTyreSwitchView extends RelativeLayout implements UploadProgressInterface {

    public Context context;
    public QuestionGroup originalGroup;
    public CarCheckTyreTableView car_front, car_rear, garage_front, garage_rear;
    /**
     * Shared by setDB, loadTyre and onDetachedFromWindow; null or closed until updateTables runs.
     */
    public SQLiteDatabase db;
    public ImageButton swap_car_tyres, tyre_switch;
    public RelativeLayout garage_group;
    /**
     * Set only by setQuestion and never reset to false, so switchTyres stays a no-op until
     * setQuestion has seen four valid ids in each profile.
     */
    public boolean hasCar, hasGarage;
    /**
     * Comes from restored state or setCheckID, and goes into both getClaireResult and saveState.
     */
    public int checkID;

    public CarCheckTyreSwitchView(Context context) {
        super(context);
        this.context = context;
    }

    public CarCheckTyreSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public CarCheckTyreSwitchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * The layout must contain all the ids looked up here, since every later method uses these
     * fields without null checks.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        swap_car_tyres = (ImageButton) findViewById(R.id.swap_car_tyres);
        car_front = (CarCheckTyreTableView) findViewById(R.id.car_front);
        car_rear = (CarCheckTyreTableView) findViewById(R.id.car_rear);
        garage_front = (CarCheckTyreTableView) findViewById(R.id.garage_front);
        garage_rear = (CarCheckTyreTableView) findViewById(R.id.garage_rear);
        ((TextView) car_front.findViewById(R.id.title_left)).setText(R.string.front_left);
        ((TextView) car_front.findViewById(R.id.title_right)).setText(R.string.front_right);
        ((TextView) car_rear.findViewById(R.id.title_left)).setText(R.string.rear_left);
        ((TextView) car_rear.findViewById(R.id.title_right)).setText(R.string.rear_right);
        ((TextView) garage_front.findViewById(R.id.title_left)).setText(R.string.front_left);
        ((TextView) garage_front.findViewById(R.id.title_right)).setText(R.string.front_right);
        ((TextView) garage_rear.findViewById(R.id.title_left)).setText(R.string.rear_left);
        ((TextView) garage_rear.findViewById(R.id.title_right)).setText(R.string.rear_right);
        swap_car_tyres.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retrieve the appointment and appointment car, swap the tyres, and update the display
                Appointment appointment = ClaireApplication.getAppointment(CarCheckTyreSwitchView.this.context);
                Car car = appointment.getCar();
                // Unlike switchTyres, this listener has no hasCar check; it works only on the
                // on-car profile and redraws all four tables.
                car.getOn_car_tyres().swap_tyres();
                updateTables();
            }
        });

        garage_group = findViewById(R.id.garage_group);
        tyre_switch = findViewById(R.id.tyre_switch);

        tyre_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchTyres();
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // setDB checks isOpen, so a later updateTables after re-attaching opens a fresh handle.
        if (db != null && db.isOpen()) db.close();
    }

    // Switch the tyres between the car and in storage
    public void switchTyres() {
        // Both flags start false, so before setQuestion has run this returns without changing
        // anything.
        if (!hasCar || !hasGarage) return; // Don't need to switch if there isn't a full set
        Appointment appointment = ClaireApplication.getAppointment(context);
        Car car = appointment.getCar();

        // Simple swap
        TyreProfile old_car_tyres = car.getIn_storage_tyres();
        car.setIn_storage_tyres(car.getOn_car_tyres());
        car.setOn_car_tyres(old_car_tyres);

        // Switch the locations around too
        TyreProfile newCarTyres = car.getOn_car_tyres();
        TyreProfile newStorageTyres = car.getIn_storage_tyres();

        // The newly stored tyres take the old storage location, the newly put on tyres have no storage location
        newStorageTyres.setDbb_location_name(newCarTyres.getDbb_location_name());
        newStorageTyres.setDbb_sub_location_name(newCarTyres.getDbb_sub_location_name());
        newStorageTyres.setDbb_location_token(newCarTyres.getDbb_location_token());

        newCarTyres.setDbb_location_name("");
        newCarTyres.setDbb_sub_location_name("");
        newCarTyres.setDbb_location_token("");

        // Only the on-car profile's flag changes; the stored profile keeps its own value.
        newCarTyres.setFrom_lizeo(newStorageTyres.isFrom_lizeo());

        // The stored tyres take over the old storage state, the tyres on the car get state "C"
        newStorageTyres.setDbb_state(newCarTyres.getDbb_state());
        newCarTyres.setDbb_state("C");

        // Save the appointment and update display
        ClaireApplication.setAppointment(context, appointment);

        updateTables();
    }

    public void setDB() {
        // A reopen is needed because onDetachedFromWindow may have closed the handle.
        if (db == null || !db.isOpen()) db = new SQLiteHelper(getContext().getApplicationContext()).getReadableDatabase();
    }

    public void loadTyre(Tyre tyre, int id) {
        // Only an int id is appended, and db must already be open; updateTables ensures this by
        // calling setDB first.
        String query = "SELECT id, size, width, height, speed, manufacturer, description, ean FROM tyre WHERE id = " + id;
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            // The column indexes follow the order of the SELECT list, so reordering that list
            // means changing every index here.
            tyre.setId(cursor.getInt(0));
            tyre.setSize(cursor.getFloat(1));
            tyre.setWidth(cursor.getInt(2));
            tyre.setHeight(cursor.getInt(3));
            tyre.setSpeed(cursor.getString(4));
            tyre.setManufacturer(cursor.getString(5));
            tyre.setDescription(cursor.getString(6));
            tyre.setEan(cursor.getString(7));
        } else {
            tyre.setId(0); // Simple fail-safe
            // Because the id stays 0, loadTyreIfNeeded still sees the tyre as unloaded, so the
            // lookup and this toast repeat on every updateTables.
            Toast.makeText(getContext(), getContext().getString(R.string.tyre_not_found), Toast.LENGTH_SHORT).show();
        }
        cursor.close();
    }

    // Load the tyre details if we only have them by ID or if it hasn't been loaded
    public void loadTyreIfNeeded(Tyre tyre, int id) {
        // Example: a tyre object with id 0 and a profile id of 42 triggers a load. A tyre already
        // holding id 42 is skipped. A profile id of 0 is skipped, and the table then shows
        // whatever the tyre object holds.
        if (tyre.getId() < 1 && id > 0) loadTyre(tyre, id);
    }

    // Populate the tables with the car/garage info
    public void updateTables() {
        // loadTyre uses db directly, so the handle must be opened before any lookup.
        setDB();
        Appointment appointment = ClaireApplication.getAppointment(context);
        Car car = appointment.getCar();
        TyreProfile car_tyres = car.getOn_car_tyres();
        TyreProfile storage_tyres = car.getIn_storage_tyres();

        loadTyreIfNeeded(car_tyres.getFront_left_tyre(), car_tyres.getFront_left_tyre_id());
        loadTyreIfNeeded(car_tyres.getFront_right_tyre(), car_tyres.getFront_right_tyre_id());
        loadTyreIfNeeded(car_tyres.getRear_left_tyre(), car_tyres.getRear_left_tyre_id());
        loadTyreIfNeeded(car_tyres.getRear_right_tyre(), car_tyres.getRear_right_tyre_id());

        loadTyreIfNeeded(storage_tyres.getFront_left_tyre(), storage_tyres.getFront_left_tyre_id());
        loadTyreIfNeeded(storage_tyres.getFront_right_tyre(), storage_tyres.getFront_right_tyre_id());
        loadTyreIfNeeded(storage_tyres.getRear_left_tyre(), storage_tyres.getRear_left_tyre_id());
        loadTyreIfNeeded(storage_tyres.getRear_right_tyre(), storage_tyres.getRear_right_tyre_id());

        // Each table takes a left and right tyre plus their tread depths, which it shows in
        // millimetres.
        car_front.setData(car_tyres.getFront_left_tyre(), car_tyres.getFront_right_tyre(), car_tyres.getFl_profile(), car_tyres.getFr_profile());
        car_rear.setData(car_tyres.getRear_left_tyre(), car_tyres.getRear_right_tyre(), car_tyres.getRl_profile(), car_tyres.getRr_profile());
        garage_front.setData(storage_tyres.getFront_left_tyre(), storage_tyres.getFront_right_tyre(), storage_tyres.getFl_profile(), storage_tyres.getFr_profile());
        garage_rear.setData(storage_tyres.getRear_left_tyre(), storage_tyres.getRear_right_tyre(), storage_tyres.getRl_profile(), storage_tyres.getRr_profile());
    }

    /**
     * This must run before saveState, which reads originalGroup, and before switchTyres can act.
     * If the appointment is null, it returns after setting originalGroup and draws nothing.
     */
    public void setQuestion(QuestionGroup group, HashMap<String, Serializable> questionsState) {
        originalGroup = group;

        Appointment appointment = ClaireApplication.getAppointment(context);
        if (appointment == null) {
            Toast.makeText(context, context.getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
            return;
        }
        Car car = appointment.getCar();

        TyreProfile car_tyres = car.getOn_car_tyres();
        TyreProfile storage_tyres = car.getIn_storage_tyres();
        // The tables are drawn before the flags are computed, so both profiles are displayed even
        // when one of them is incomplete.
        updateTables();

        // Ensure we have a valid set of car tyres
        if (car_tyres.getFront_left_tyre_id() > 0 && car_tyres.getFront_right_tyre_id() > 0 &&
                car_tyres.getRear_left_tyre_id() > 0 && car_tyres.getRear_right_tyre_id() > 0) hasCar = true;

        // Have garage tyres -> enable switching
        if (storage_tyres.getFront_left_tyre_id() > 0 && storage_tyres.getFront_right_tyre_id() > 0 &&
                storage_tyres.getRear_left_tyre_id() > 0 && storage_tyres.getRear_right_tyre_id() > 0) {
            // The garage tables and switch button are made visible only here; nothing in this
            // class hides them again.
            hasGarage = true;
            garage_group.setVisibility(VISIBLE);
            tyre_switch.setVisibility(VISIBLE);
        }

        // The key concatenates name, order and id. For example, name "Tyres", order 3 and id 12
        // give "Tyres312". saveState builds the same key, so the restore finds it.
        String key = group.getName() + group.getOrder() + group.getId();
        HashMap<String, Serializable> currentState = (HashMap<String, Serializable>) questionsState.get(key);
        if (currentState != null) {
            // State is carried in the single question in this group
            group.getQuestions().get(0).setAnswered((Boolean) currentState.get("ANSWERED"));
            checkID = (Integer) currentState.get("CHECK_ID");
        }
    }

    public void setCheckID(int checkID) {
        this.checkID = checkID;
    }


    //=== Interface Implementations ===

    // Return the result (always successful)
    @Override
    public Map<String, Object> getClaireResult() {
        Appointment appointment = ClaireApplication.getAppointment(context);
        Map<String, Object> result = new HashMap<>();
        // The result carries the car id, the check id, a fixed tyre_switches flag and the current
        // on-car profile object.
        result.put("id", appointment.getCar_id());
        result.put("check_id", checkID);
        result.put("tyre_switches", true);
        result.put("car_tyres", appointment.getCar().getOn_car_tyres());
        // Only the front-left id decides this. A storage profile whose front-left id is 0 is
        // reported as null even if its other ids are set.
        if (appointment.getCar().getIn_storage_tyres().getFront_left_tyre_id() < 1) result.put("storage_tyres", null);
        else result.put("storage_tyres", appointment.getCar().getIn_storage_tyres());

        return result;
    }

    @Override
    public Map<String, Object> getResult() {
        // This view reports its data only through getClaireResult; getResult and getResults return
        // null.
        return null;
    }

    @Override
    public void answer() {

    }


    @Override
    public List<Map<String, Object>> getResults() {  return null;  }

    @Override
    public boolean isTyreGroup() {
        return true;
    }


    @Override
    public void saveState(HashMap<String, Serializable> questionsState) {
        // The keys ANSWERED and CHECK_ID must match those read back in setQuestion.
        HashMap<String, Serializable> state = new HashMap<>();

        state.put("ANSWERED", originalGroup.getQuestions().get(0).isAnswered());
        state.put("CHECK_ID", checkID);

        // This must produce the same key as setQuestion, or the state saved here will not be
        // restored.
        String key = originalGroup.getName() + originalGroup.getOrder() + originalGroup.getId();
        questionsState.put(key, state);
    }

    @Override
    public int getVideoToUploadCount() {
        // This view holds no images or videos, so the counts below are zero, the file getters
        // return null and the cancel methods do nothing.
        return 0;
    }

    @Override
    public boolean startNextVideoUpload() {
        return false;
    }

    @Override
    public void cancelVideoUpload() { }

    @Override
    public File getUploadVideoFile() {
        return null;
    }

    @Override
    public int getVideosCount() {
        return 0;
    }


    @Override
    public void cancelImageTaskList() { }

    @Override
    public File getUploadImageFile() throws IOException {
        return null;
    }

    @Override
    public boolean addImageUploaded(String videoFilename) {
        return false;
    }

    @Override
    public int getImageToUploadCount() {
        return 0;
    }

    @Override
    public boolean addVideoUploaded(String uploadVideoFilename) {
        return false;
    }

    @Override
    public int getImagesCount() {
        return 0;
    }

    @Override
    public Map<Integer, Map<Integer,Map<Integer, Map<String, String>>>> getPictures(int checkID, int questionNr) {
        return null;
    }

    @Override
    public boolean isMultiRequest() {
        return true;
    }

    @Override
    public void deletePictures() {
       return;
    }

    @Override
    public void resetSignatureUploaded() {
        return;
    }


    @Override
    public Map<Integer, Map<Integer,Map<Integer, Map<String, String>>>> getVideos(int checkID, int questionNr) {
        return null;
    }
}
