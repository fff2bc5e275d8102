/*
 * Lets the user pick a tyre either through a chain of spinners filled from the local tyre table or
 * by typing a custom tyre into text fields, and reports the result through OnTyreChangeListener.
 * The spinners cascade from width to height, rim size, load/speed, manufacturer and description.
 * Each selection stores its value in the shared tyre object and refills the next spinner with the
 * values that still match, and the description step looks up the matching row in selectTyre. The
 * add button swaps between spinner mode and text mode, whose watchers copy each edit into the same
 * tyre and validate it in checkTextTyre. setTyre, changeTyre and changeSeason let the owner push a
 * tyre or season in from outside, and a season of zero or more filters every query. A listener
 * must be set before use, since the callbacks call it directly.
 */
package com.dev.claireit.claireitdev.view;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.model.Tyre;
import com.dev.claireit.claireitdev.util.Parser;
import com.dev.claireit.claireitdev.util.SQLiteHelper;

import java.util.ArrayList;

public class HeavyVanTyreDropdownView extends ConstraintLayout {

    /**
     * Shared working copy that the spinner listeners, text watchers and lookups all read and
     * write. The object handed to onTyreChange keeps changing with later edits unless setTyre
     * replaces it with a new instance.
     */
    public Tyre tyre;
    public int axle;
    /**
     * Season filter for every query: -1, set by the constructors, means no filter, and setTyre and
     * selectTyre overwrite it with the season of the tyre they load.
     */
    public int season;
    public Spinner rim, width, height, speed, brand, desc;
    /**
     * load_text is the only text field without a matching spinner, because the speed spinner lists
     * combined load/speed entries.
     */
    public EditText rim_text, width_text, height_text, speed_text, load_text;
    public View ls_separator;
    public EditText brand_text, desc_text;
    public ImageButton copy, add;
    /**
     * Guards onFinishInflate, which initializeViews calls directly and the framework may call
     * again after XML inflation, so the listeners are attached only once.
     */
    public boolean inflated = false;
    public int position;
    /**
     * Opened lazily by setDB and closed when the view leaves the window; setDB reopens it on the
     * next query.
     */
    public SQLiteDatabase db;
    public OnTyreChangeListener listener;
    public boolean selectFullTyre; //full tyre info should not be dropped when selecting description

    /**
     * onTyreChange receives the shared tyre once a table row is matched or a typed tyre passes the
     * checks, onCustomTyreIncomplete fires while typed fields fail checkTextTyre, and copy is
     * forwarded from the copy button.
     */
    public interface OnTyreChangeListener{
        void onTyreChange(Tyre tyre);
        void onCustomTyreIncomplete();
        void copy();
    }

    public HeavyVanTyreDropdownView(Context context) {
        super(context);
        // Each constructor starts with an empty tyre and season -1, so the first dropdown fill is
        // unfiltered.
        tyre = new Tyre();
        season = -1;
        initializeViews();
    }

    public HeavyVanTyreDropdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tyre = new Tyre();
        season = -1;
        initializeViews();
    }

    public HeavyVanTyreDropdownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        tyre = new Tyre();
        season = -1;
        initializeViews();
    }

    private void initializeViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (inflater != null) {
            // Inflates the children directly into this layout, so findViewById in onFinishInflate
            // resolves them on this view.
            inflater.inflate(R.layout.item_car_check_tyre_dropdown, this);
        }

        // A view built without an id gets one from generateViewId, which Android keeps apart from
        // ids defined in resources.
        if (getId() == NO_ID) setId(generateViewId());

        // Called by hand so the children are bound even when the view is built in code, where
        // Android would not call it; the inflated flag stops a second run.
        onFinishInflate();
    }

    public void setOnTyreChangeListener(OnTyreChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onFinishInflate() {
        if (inflated) {
            return;
        } else {
            inflated = true;
        }
        super.onFinishInflate();

        rim    = findViewById(R.id.rim_spinner);
        width  = findViewById(R.id.width_spinner);
        height = findViewById(R.id.height_spinner);
        speed  = findViewById(R.id.speed_spinner);
        brand  = findViewById(R.id.brand_spinner);
        desc   = findViewById(R.id.description_spinner);

        rim_text    = findViewById(R.id.rim_text);
        width_text  = findViewById(R.id.width_text);
        height_text = findViewById(R.id.height_text);
        speed_text  = findViewById(R.id.speed_text);
        load_text   = findViewById(R.id.load_text);
        ls_separator= findViewById(R.id.ls_separator);
        brand_text  = findViewById(R.id.brand_text);
        desc_text   = findViewById(R.id.description_text);
        copy        = findViewById(R.id.copy);
        add         = findViewById(R.id.add_reference);

        // Each watcher parses its field and writes the value into the tyre only when it differs
        // from the stored one, then validates. A setText from updateTyreText that restores the
        // same value therefore triggers no extra callback.
        rim_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                float size = Parser.parseFloat(s.toString().trim());
                if(size != tyre.getSize()) {
                    tyre.setSize(size);
                    checkTextTyre();
                }
            }
        });

        width_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int width = Parser.parseInt(s.toString().trim());
                if(width != tyre.getWidth()) {
                    tyre.setWidth(width);
                    checkTextTyre();
                }
            }
        });

        height_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int height = Parser.parseInt(s.toString().trim());
                if(height != tyre.getHeight()) {
                    tyre.setHeight(height);
                    checkTextTyre();
                }
            }
        });

        speed_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String speed = s.toString().trim();
                if(!speed.equals(tyre.getSpeed())) {
                    tyre.setSpeed(speed);
                    checkTextTyre();
                }
            }
        });

        load_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int load_capacity = Parser.parseInt(s.toString().trim());
                if(load_capacity != tyre.getCarry_capacity()) {
                    tyre.setCarry_capacity(load_capacity);
                    checkTextTyre();
                }
            }
        });

        brand_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String brand = s.toString().trim();
                if(!brand.equals(tyre.getManufacturer())) {
                    tyre.setManufacturer(brand);
                    checkTextTyre();
                }
            }
        });

        desc_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String description = s.toString().trim();
                if(!description.equals(tyre.getDescription())) {
                    tyre.setDescription(description);
                    checkTextTyre();
                }
            }
        });

        // The view only forwards this click, so a listener must already be set.
        copy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.copy();
            }
        });

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In text mode the button shows the undo icon and leaves text mode at once; from
                // dropdown mode the user must first confirm a yes/no dialog.
                if(rim_text.getVisibility() == View.VISIBLE) {
                    toggleCustomTire();
                }
                else {
                    //confirm adding a custom tyre reference
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both dialog buttons share this listener, so only the positive button
                            // switches mode.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                toggleCustomTire();
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.confirm_adding_tyre_reference)
                            .setPositiveButton(R.string.yes, dialogClickListener)
                            .setNegativeButton(R.string.no, dialogClickListener).show();
                }
            }
        });
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getAxle() {
        return axle;
    }

    public void setAxle(int axle) {
        this.axle = axle;
    }

    /**
     * Switches between the two modes, using rim_text's visibility to tell which one is showing.
     */
    private void toggleCustomTire() {
        if(rim_text.getVisibility() == View.VISIBLE) {
            // Leaving text mode keeps the typed values in the tyre but marks it with id 0 and an
            // empty ean. It then rebuilds the dropdowns with those values as preselections and
            // reports the tyre without running checkTextTyre.
            hideTyreText();

            //create custom tyre, set manually
            tyre.setId(0);
            tyre.setEan("");
            tyre.setSize(Parser.parseFloat(rim_text.getText().toString().trim()));
            tyre.setWidth(Parser.parseInt(width_text.getText().toString().trim()));
            tyre.setHeight(Parser.parseInt(height_text.getText().toString().trim()));
            tyre.setSpeed(speed_text.getText().toString().trim());
            tyre.setCarry_capacity(Parser.parseInt(load_text.getText().toString().trim()));
            tyre.setManufacturer(brand_text.getText().toString().trim());
            tyre.setDescription(desc_text.getText().toString().trim());

            // False puts the '?' entry back at the width and description levels.
            selectFullTyre = false;
            setTyreDropdown();
            listener.onTyreChange(tyre);
        } else {
            // Entering text mode swaps the spinners for the text fields and the plus icon for the
            // undo icon.
            add.setImageResource(R.drawable.ic_undo_black_24dp);

            rim_text.setVisibility(View.VISIBLE);
            width_text.setVisibility(View.VISIBLE);
            height_text.setVisibility(View.VISIBLE);
            speed_text.setVisibility(View.VISIBLE);
            load_text.setVisibility(View.VISIBLE);
            ls_separator.setVisibility(View.VISIBLE);
            brand_text.setVisibility(View.VISIBLE);
            desc_text.setVisibility(View.VISIBLE);

            rim.setVisibility(View.GONE);
            width.setVisibility(View.GONE);
            height.setVisibility(View.GONE);
            speed.setVisibility(View.GONE);
            brand.setVisibility(View.GONE);
            desc.setVisibility(View.GONE);

            // Id -1 with a null ean marks a typed tyre; changeTyre and setTyre treat a null ean
            // with a nonzero id as custom.
            tyre.setId(-1);
            tyre.setEan(null);

            // The fields are filled from the current tyre first, so the user edits the current
            // selection. They are then validated, so the listener learns at once whether the tyre
            // is complete.
            updateTyreText();
            checkTextTyre();
        }
    }

    /**
     * Shows the spinners and hides the text fields and separator without touching the tyre; the
     * add icon goes back to the plus sign.
     */
    private void hideTyreText() {
        add.setImageResource(R.drawable.ic_add_black_24dp);

        rim_text.setVisibility(View.GONE);
        width_text.setVisibility(View.GONE);
        height_text.setVisibility(View.GONE);
        speed_text.setVisibility(View.GONE);
        load_text.setVisibility(View.GONE);
        ls_separator.setVisibility(View.GONE);
        brand_text.setVisibility(View.GONE);
        desc_text.setVisibility(View.GONE);

        rim.setVisibility(View.VISIBLE);
        width.setVisibility(View.VISIBLE);
        height.setVisibility(View.VISIBLE);
        speed.setVisibility(View.VISIBLE);
        brand.setVisibility(View.VISIBLE);
        desc.setVisibility(View.VISIBLE);
    }

    private void updateTyreText() {
        //have to manually set existing or custom wheel data before editing
        if(!rim_text.getText().toString().equals(""+tyre.getSize())) {
            // Whole sizes drop the decimal, so 16.0 is shown as "16" while 16.5 stays "16.5".
            rim_text.setText(tyre.getSize() == (int)tyre.getSize() ? String.valueOf((int)tyre.getSize()) : String.valueOf(tyre.getSize()));
            rim_text.setSelection(rim_text.getText().length());
        }
        // Each field is written only when its text differs, and the cursor is then moved to the
        // end. setText also fires that field's watcher, which ignores values already equal to the
        // tyre's.
        if(!width_text.getText().toString().equals(""+tyre.getWidth())) {
            width_text.setText("" + tyre.getWidth());
            width_text.setSelection(width_text.getText().length());
        }
        if(!height_text.getText().toString().equals(""+tyre.getHeight())) {
            height_text.setText("" + tyre.getHeight());
            height_text.setSelection(height_text.getText().length());
        }
        if(!speed_text.getText().toString().equals(tyre.getSpeed())) {
            speed_text.setText(tyre.getSpeed());
            speed_text.setSelection(speed_text.getText().length());
        }
        if(!load_text.getText().toString().equals(""+tyre.getCarry_capacity())) {
            load_text.setText("" + tyre.getCarry_capacity());
            load_text.setSelection(load_text.getText().length());
        }
        if(!brand_text.getText().toString().equals(tyre.getManufacturer())) {
            brand_text.setText(tyre.getManufacturer());
            brand_text.setSelection(brand_text.getText().length());
        }
        if(!desc_text.getText().toString().equals(tyre.getDescription())) {
            desc_text.setText(tyre.getDescription());
            desc_text.setSelection(desc_text.getText().length());
        }
    }

    /**
     * A typed tyre is incomplete when its season is negative, when size, width or height is below
     * 1, or when speed, manufacturer or description is empty; carry capacity is not checked. For
     * example, width 205, height 55, size 16, speed "V", a manufacturer and a description with
     * season -1 still count as incomplete.
     */
    private void checkTextTyre() {
        if(tyre.getSeason() < 0 || tyre.getSize() < 1 || tyre.getWidth() < 1 || tyre.getHeight() < 1 || tyre.getSpeed().equals("") || tyre.getManufacturer().equals("") || tyre.getDescription().equals("")) {
            listener.onCustomTyreIncomplete();
        } else {
            listener.onTyreChange(tyre);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Closes the lazily opened database; setDB opens a new one if the view is used again.
        if(db != null && db.isOpen()) {
            db.close();
        }
    }

    /**
     * Entry point for a tyre set from outside. A custom tyre (null ean, nonzero id) is always
     * reapplied, a tyre with the current id is ignored, and any other tyre goes through setTyre.
     */
    public void changeTyre(Tyre t) {
        if (t.getEan() == null && t.getId() != 0) { // when wheel is custom
            setTyre(t); //force update custom tyre
        } else if (t.getId() == tyre.getId()) { //tyre hasn't been changed
            return;
        } else {
            //temporarily remove listeners to prevent triggering between spinners
            rim.setOnItemSelectedListener(null);
            width.setOnItemSelectedListener(null);
            height.setOnItemSelectedListener(null);
            speed.setOnItemSelectedListener(null);
            brand.setOnItemSelectedListener(null);
            desc.setOnItemSelectedListener(null);

            // setTyre rebuilds the dropdowns, and setTyreDropdown attaches fresh listeners to all
            // six spinners.
            setTyre(t);
        }
    }

    /**
     * Ignores an unchanged season. Otherwise it stores the season in both the view and the tyre,
     * then revalidates in text mode or refills the dropdowns with the new filter.
     */
    public void changeSeason(int s) {
        if (s == season) {
            return;
        } else {
            season = s;

            tyre.setSeason(s);

            if (rim_text.getVisibility() == View.VISIBLE) {
                checkTextTyre();
            } else {
                setTyreDropdown();
            }
        }
    }

    /**
     * Fills a spinner with the first column of the query and preselects preSelection. With
     * addQuestionMark the list starts with '?', and an empty result also yields just '?'. indexOf
     * returns -1 when preSelection is absent, so Math.max falls back to the first entry: for ["?",
     * "195", "205"], preselecting "205" picks index 2 and "0" picks index 0.
     */
    private void setDropdown(String sql, String[] params, Spinner spinner, String preSelection, boolean addQuestionMark) {
        ArrayList<String> list = new ArrayList<>();

        if (addQuestionMark) {
            list.add("?");
        }

        setDB();

        Cursor cursor = db.rawQuery(sql, params);

        if (cursor.moveToFirst()) {
            do {
                list.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }

        cursor.close();

        //in case none of the tyres match
        if(list.size()==0){
            list.add("?");
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_selectable_list_item, list);

        // Replacing the adapter and selection leads Android to report the selection to this
        // spinner's listener, which is how the next spinner in the chain gets refilled.
        spinner.setAdapter(adapter);
        spinner.setSelection(Math.max(0, list.indexOf(preSelection)));
    }

    /**
     * Opens a readable database through SQLiteHelper with the application context only when none
     * is open, so the repeated calls from each query reuse one handle.
     */
    public void setDB() {
        if (db == null || !db.isOpen()) {
            db = new SQLiteHelper(getContext().getApplicationContext()).getReadableDatabase();
        }
    }

    //set given tyre as current tyre and change dropdown positions
    public void setTyre(Tyre t) {
        // A tyre with an ean, id 0 or the deleted flag is treated as a table tyre: the working
        // tyre is reset and, for a positive id that is not deleted, reloaded from the table. Any
        // other tyre (null ean, nonzero id, not deleted) is a typed tyre whose fields are copied
        // in.
        if (t.getEan() != null || t.getId() == 0 || t.isDeleted()) {
            tyre = new Tyre();

            if (t.getId() > 0 && !t.isDeleted()) {
                setDB();

                // Loads every field the dropdowns need, so they can preselect the stored tyre.
                Cursor cursor = db.rawQuery("SELECT id, size, width, height, speed, carry_capacity, manufacturer, description, season, ean FROM tyre WHERE id = " + t.getId(), null);

                if (cursor.moveToFirst()) {
                    tyre.setId(cursor.getInt(0));
                    tyre.setSize(cursor.getFloat(1));
                    tyre.setWidth(cursor.getInt(2));
                    tyre.setHeight(cursor.getInt(3));
                    tyre.setSpeed(cursor.getString(4));
                    tyre.setCarry_capacity(cursor.getInt(5));
                    tyre.setManufacturer(cursor.getString(6));
                    tyre.setDescription(cursor.getString(7));
                    tyre.setSeason(cursor.getInt(8));
                    tyre.setEan(cursor.getString(9));

                    // A loaded tyre drops the '?' entries at the width and description levels and
                    // filters by its own season, so the cascade lands on its stored values.
                    selectFullTyre = true;
                    season = tyre.getSeason();
                } else {
                    // The working tyre stays empty, and the dropdowns below are still rebuilt.
                    Toast.makeText(getContext(), getContext().getString(R.string.tyre_not_found), Toast.LENGTH_SHORT).show();
                }

                cursor.close();
            }

            //load dropdowns
            setTyreDropdown();

            // If text mode was showing, the view returns to the spinners.
            if (rim.getVisibility() == View.GONE) {
                hideTyreText();
            }
        } else {
            // Fields are copied into the existing tyre object rather than replacing it.
            if (tyre == null) {
                tyre = new Tyre();
            }

            tyre.setId(t.getId());
            // A null ean keeps the copy marked as typed.
            tyre.setEan(null);
            tyre.setSize(t.getSize());
            tyre.setWidth(t.getWidth());
            tyre.setHeight(t.getHeight());
            tyre.setSpeed(t.getSpeed());
            tyre.setCarry_capacity(t.getCarry_capacity());
            tyre.setManufacturer(t.getManufacturer());
            tyre.setDescription(t.getDescription());
            tyre.setSeason(t.getSeason());

            season = tyre.getSeason();

            // From dropdown mode, toggleCustomTire switches to text mode and also sets the id to
            // -1, so a typed tyre passed in with id 5 ends up with id -1 before its fields are
            // filled and validated. In text mode only the fields are refreshed.
            if (rim_text.getVisibility() == View.GONE) {
                toggleCustomTire();
            } else {
                updateTyreText();
            }
        }
    }

    /**
     * Fills the width spinner and attaches a listener to each of the six spinners. Each listener
     * stores its selection and refills the next spinner, filtering by every value chosen so far
     * and by season when it is zero or more. When a selection is '?', the next spinner also gets a
     * leading '?' and the stored value is left unchanged.
     */
    private void setTyreDropdown() {
        //set starting values for dropdowns
        if(season<0) {
            // The leading '?' is left out only while a full tyre from the table is being restored.
            setDropdown("SELECT DISTINCT width FROM tyre ORDER BY width", null, width, "" + tyre.getWidth(), !selectFullTyre);
        } else {
            setDropdown("SELECT DISTINCT width FROM tyre WHERE season = ? ORDER BY width", new String[]{""+season}, width, "" + tyre.getWidth(), !selectFullTyre);
        }

        width.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String selectedWidth = adapterView.getItemAtPosition(i).toString();

                if (!selectedWidth.equals("?")) {
                    // Only a real width is stored; with '?' the previous width stays and still
                    // filters the height query.
                    tyre.setWidth(Parser.parseInt(selectedWidth));
                }

                if(season<0) {
                    setDropdown("SELECT DISTINCT height FROM tyre WHERE width = ? ORDER BY height", new String[]{"" + tyre.getWidth()}, height, "" + tyre.getHeight(), selectedWidth.equals("?"));
                } else {
                    setDropdown("SELECT DISTINCT height FROM tyre WHERE season = ? AND width = ? ORDER BY height", new String[]{"" + season, "" + tyre.getWidth()}, height, "" + tyre.getHeight(), selectedWidth.equals("?"));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        height.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String selectedHeight = adapterView.getItemAtPosition(i).toString();

                if (!selectedHeight.equals("?")) {
                    tyre.setHeight(Parser.parseInt(selectedHeight));
                }

                if(season<0) {
                    // The preselection uses the same formatting as updateTyreText, dropping the
                    // decimal of whole sizes.
                    setDropdown("SELECT DISTINCT size FROM tyre WHERE width = ? AND height = ? ORDER BY size", new String[]{"" + tyre.getWidth(), "" + tyre.getHeight()}, rim, tyre.getSize() == (int)tyre.getSize() ? String.valueOf((int)tyre.getSize()) : String.valueOf(tyre.getSize()), selectedHeight.equals("?"));
                } else {
                    setDropdown("SELECT DISTINCT size FROM tyre WHERE season = ? AND width = ? AND height = ? ORDER BY size", new String[]{"" + season, "" + tyre.getWidth(), "" + tyre.getHeight()}, rim, tyre.getSize() == (int)tyre.getSize() ? String.valueOf((int)tyre.getSize()) : String.valueOf(tyre.getSize()), selectedHeight.equals("?"));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        rim.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String selectedRim = adapterView.getItemAtPosition(i).toString();

                if (!selectedRim.equals("?")) {
                    tyre.setSize(Parser.parseFloat(selectedRim));
                }

                if(season<0) {
                    // Each entry joins load and speed as "load/speed", ordered by speed, so one
                    // entry carries both values.
                    setDropdown("SELECT DISTINCT carry_capacity || '/' || speed FROM tyre WHERE width = ? AND height = ? AND size = ? ORDER BY speed", new String[]{"" + tyre.getWidth(), "" + tyre.getHeight(), "" + tyre.getSize()}, speed, tyre.getCarry_capacity() + "/" + tyre.getSpeed(), selectedRim.equals("?"));
                } else {
                    setDropdown("SELECT DISTINCT carry_capacity || '/' || speed FROM tyre  WHERE season = ? AND width = ? AND height = ? AND size = ? ORDER BY speed", new String[]{"" + season, "" + tyre.getWidth(), "" + tyre.getHeight(), "" + tyre.getSize()}, speed, tyre.getCarry_capacity() + "/" + tyre.getSpeed(), selectedRim.equals("?"));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        speed.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String selectedSpeed = adapterView.getItemAtPosition(i).toString();

                if (!selectedSpeed.equals("?")) {
                    //entries are "load/speed"
                    try {
                        // For "104/T" the slash is at index 3, so speed becomes "T" and load 104.
                        // An entry without a slash gives index -1, substring(0, -1) throws, and
                        // both values are cleared.
                        int separatorIndex = selectedSpeed.indexOf("/");
                        String selectedLoadSpeed = selectedSpeed.substring(separatorIndex + 1);
                        int selectedLoad = Parser.parseInt(selectedSpeed.substring(0, separatorIndex));

                        tyre.setSpeed(selectedLoadSpeed);
                        tyre.setCarry_capacity(selectedLoad);
                    } catch (Exception ex) {
                        tyre.setSpeed("");
                        tyre.setCarry_capacity(0);
                    }
                }

                if(season<0) {
                    // Both speed and carry capacity narrow the manufacturer list.
                    setDropdown("SELECT DISTINCT manufacturer FROM tyre WHERE width = ? AND height = ? AND size = ? AND speed = ? AND carry_capacity = ? ORDER BY manufacturer", new String[]{"" + tyre.getWidth(), "" + tyre.getHeight(), "" + tyre.getSize(), tyre.getSpeed(), "" + tyre.getCarry_capacity()}, brand, tyre.getManufacturer(), selectedSpeed.equals("?"));
                } else {
                    setDropdown("SELECT DISTINCT manufacturer FROM tyre WHERE season = ? AND width = ? AND height = ? AND size = ? AND speed = ? AND carry_capacity = ? ORDER BY manufacturer", new String[]{"" + season, "" + tyre.getWidth(), "" + tyre.getHeight(), "" + tyre.getSize(), tyre.getSpeed(), "" + tyre.getCarry_capacity()}, brand, tyre.getManufacturer(), selectedSpeed.equals("?"));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        brand.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String selectedBrand = adapterView.getItemAtPosition(i).toString();

                // Unlike the earlier levels, '?' is stored here as the manufacturer and used as
                // such in the description query.
                tyre.setManufacturer(selectedBrand);

                if(season<0) {
                    // The description list follows the same selectFullTyre rule as the width list.
                    setDropdown("SELECT DISTINCT description FROM tyre WHERE width = ? AND height = ? AND size = ? AND speed = ? AND carry_capacity = ? AND manufacturer = ? ORDER BY description", new String[]{"" + tyre.getWidth(), "" + tyre.getHeight(), "" + tyre.getSize(), tyre.getSpeed(), "" + tyre.getCarry_capacity(), tyre.getManufacturer()}, desc, tyre.getDescription(), !selectFullTyre);
                } else {
                    setDropdown("SELECT DISTINCT description FROM tyre WHERE season = ? AND width = ? AND height = ? AND size = ? AND speed = ? AND carry_capacity = ? AND manufacturer = ? ORDER BY description", new String[]{"" + season, "" + tyre.getWidth(), "" + tyre.getHeight(), "" + tyre.getSize(), tyre.getSpeed(), "" + tyre.getCarry_capacity(), tyre.getManufacturer()}, desc, tyre.getDescription(), !selectFullTyre);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        //find tyre with selected properties
        desc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String selectedDescription = adapterView.getItemAtPosition(i).toString();

                // The chosen description, '?' included, completes the key for the lookup in
                // selectTyre.
                tyre.setDescription(selectedDescription);

                selectTyre();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Resolves the current field values to a table row. A '?' description clears the match: if the
     * id is already 0 nothing is reported, otherwise id 0 and an empty ean are set and the
     * listener is told. Any other description looks up the lowest matching id and copies its id,
     * ean, capacity, run-flat flag and season. If no row matches, a toast is shown and nothing is
     * reported.
     */
    public void selectTyre() {
        if(tyre.getDescription().equals("?")) {
            if(tyre.getId() == 0) {//don't notify if nothing was selected
                return;
            } else {
                tyre.setId(0);
                tyre.setEan("");
            }
        } else {
            setDB();

            Cursor cursor;

            if(season<0) {
                cursor = db.rawQuery("SELECT id, ean, carry_capacity, run_flat, season FROM tyre WHERE size = ? AND width = ? AND height = ? AND speed = ? AND carry_capacity = ? AND manufacturer = ? AND description = ? ORDER BY id LIMIT 1", new String[]{"" + tyre.getSize(), "" + tyre.getWidth(), "" + tyre.getHeight(), tyre.getSpeed(), "" + tyre.getCarry_capacity(), tyre.getManufacturer(), tyre.getDescription()});
            } else {
                cursor = db.rawQuery("SELECT id, ean, carry_capacity, run_flat, season FROM tyre WHERE season = ? AND size = ? AND width = ? AND height = ? AND speed = ? AND carry_capacity = ? AND manufacturer = ? AND description = ? ORDER BY id LIMIT 1", new String[]{"" + season, "" + tyre.getSize(), "" + tyre.getWidth(), "" + tyre.getHeight(), tyre.getSpeed(), "" + tyre.getCarry_capacity(), tyre.getManufacturer(), tyre.getDescription()});
            }

            if (cursor.moveToFirst()) {
                tyre.setId(cursor.getInt(0));
                tyre.setEan(cursor.getString(1));
                tyre.setCarry_capacity(cursor.getInt(2));
                tyre.setRun_flat_tyre(cursor.getInt(3)==1);
                tyre.setSeason(cursor.getInt(4));
                // The view's filter follows the matched tyre's season, so later refills are
                // limited to it.
                season = cursor.getInt(4);
            } else {
                cursor.close();
                Toast.makeText(getContext(), getContext().getString(R.string.tyre_not_found), Toast.LENGTH_SHORT).show();
                return;
            }

            cursor.close();
        }

        // Once a tyre is chosen or cleared, later rebuilds offer '?' again.
        selectFullTyre = false;
        listener.onTyreChange(tyre);
    }
}
