/*
 * A compound view that lets the user choose a tyre in one of two modes: a chain of spinners filled
 * from the SQLite "tyre" table, or free text fields for a custom tyre. Both modes edit one shared
 * Tyre held in the tyre field and report results through OnTyreChangeListener, either onTyreChange
 * or onCustomTyreIncomplete. Spinner order is width, height, rim size, "load/speed", manufacturer,
 * then description. Each spinner's selection listener stores its value and requeries the next
 * spinner, and the description step calls selectTyre, which looks up the row id and EAN. The add
 * button switches between the two modes, and changeTyre and setTyre load an outside tyre into
 * either mode. A readable database is opened lazily by setDB and closed when the view leaves the
 * window.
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

public class TruckTyreDropdownView extends ConstraintLayout {
    /**
     * Called directly by the copy button, checkTextTyre, toggleCustomTire and selectTyre with no
     * null check, so it must be set before the user can touch the view.
     */
    public OnTyreChangeListener listener;
    /**
     * Filter value bound into every tyre query; all three constructors start it at 3, and callers
     * may overwrite it before tyres are loaded.
     */
    public int season;
    /**
     * Guards onFinishInflate so its body runs once. initializeViews calls it directly, and the
     * framework may call it again after XML inflation, which would otherwise add a second set of
     * text watchers.
     */
    public boolean inflated;
    public Spinner rim;
    public Spinner width;
    public Spinner height;
    public Spinner speed;
    public Spinner desc;
    public Spinner brand;
    public EditText rim_text;
    public EditText width_text;
    public EditText height_text;
    public EditText speed_text;
    public EditText load_text;
    public View ls_separator;
    public EditText brand_text;
    public EditText desc_text;
    public ImageButton copy;
    public ImageButton add;
    /**
     * Shared by every query in the view; opened or reopened by setDB and closed in
     * onDetachedFromWindow.
     */
    public SQLiteDatabase db;
    /**
     * The working tyre that both modes edit in place and pass to the listener. Receivers get this
     * same instance, so later edits show through until setTyre replaces it on the stored-tyre
     * path.
     */
    public Tyre tyre;
    /**
     * When true, the width and description spinners are filled without the leading "?" entry.
     * setTyre sets it after loading a stored row, and it goes back to false once a selection
     * completes.
     */
    public boolean selectFullTyre;
    /**
     * Position and axle are only stored for callers through the getters and setters below; nothing
     * in this view reads them.
     */
    public int position;
    public int axle;

    /**
     * The same Tyre instance may be passed to onTyreChange many times as the user edits it.
     */
    public interface OnTyreChangeListener {
        // Called when the selected tyre changes.
        void onTyreChange(Tyre tyre);
        // Called when the custom tyre details are incomplete.
        void onCustomTyreIncomplete();
        // Called when the copy button is pressed.
        void copy();
    }

    /**
     * All three constructors set the same defaults before initializeViews, because the watchers
     * bound there compare against tyre.
     */
    public TruckTyreDropdownView(Context context) {
        super(context);
        inflated = false;
        tyre = new Tyre();
        season = 3;
        initializeViews();
    }

    public TruckTyreDropdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflated = false;
        tyre = new Tyre();
        season = 3;
        initializeViews();
    }

    public TruckTyreDropdownView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflated = false;
        tyre = new Tyre();
        season = 3;
        initializeViews();
    }

    /**
     * Inflates the layout with this view as parent, gives code-built instances a generated id when
     * none is set, and calls onFinishInflate itself so child references exist even without XML
     * inflation.
     */
    private void initializeViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null)
            inflater.inflate(R.layout.item_car_check_tyre_dropdown, this);
        if (getId() == NO_ID) setId(generateViewId());
        onFinishInflate();
    }

    public void setOnTyreChangeListener(OnTyreChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Binds every child view and attaches the watchers and click handlers. On a second call it
     * returns early, leaving the existing bindings in place.
     */
    protected void onFinishInflate() {
        if (inflated)
            return;
        inflated = true;
        super.onFinishInflate();
        rim = findViewById(R.id.rim_spinner);
        width = findViewById(R.id.width_spinner);
        height = findViewById(R.id.height_spinner);
        speed = findViewById(R.id.speed_spinner);
        brand = findViewById(R.id.brand_spinner);
        desc = findViewById(R.id.description_spinner);
        rim_text = findViewById(R.id.rim_text);
        width_text = findViewById(R.id.width_text);
        height_text = findViewById(R.id.height_text);
        speed_text = findViewById(R.id.speed_text);
        load_text = findViewById(R.id.load_text);
        ls_separator = findViewById(R.id.ls_separator);
        brand_text = findViewById(R.id.brand_text);
        desc_text = findViewById(R.id.description_text);
        copy = findViewById(R.id.copy);
        add = findViewById(R.id.add_reference);

        // Each watcher parses its field into the matching tyre property and revalidates only when
        // the value really changed. When updateTyreText writes a value that already equals the
        // tyre, the watcher therefore makes no listener call.
        rim_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The rim size is parsed as a float so a value such as "22.5" is kept as 22.5,
                // whereas width, height and load are parsed as ints.
                float new_size = Parser.parseFloat(editable.toString().trim());
                if (new_size != tyre.getSize()) {
                    tyre.setSize(new_size);
                    checkTextTyre();
                }
            }
        });
        width_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                int new_width = Parser.parseInt(editable.toString().trim());
                if (new_width != tyre.getWidth()) {
                    tyre.setWidth(new_width);
                    checkTextTyre();
                }
            }
        });
        height_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                int new_height = Parser.parseInt(editable.toString().trim());
                if (new_height != tyre.getHeight()) {
                    tyre.setHeight(new_height);
                    checkTextTyre();
                }
            }
        });
        speed_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String new_speed = editable.toString().trim();
                // Text properties are compared as trimmed strings, so adding trailing spaces does
                // not count as a change.
                if (!new_speed.equals(tyre.getSpeed())) {
                    tyre.setSpeed(new_speed);
                    checkTextTyre();
                }
            }
        });
        load_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                int new_load = Parser.parseInt(editable.toString().trim());
                if (new_load != tyre.getCarry_capacity()) {
                    tyre.setCarry_capacity(new_load);
                    checkTextTyre();
                }
            }
        });
        brand_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String new_brand = editable.toString().trim();
                if (!new_brand.equals(tyre.getManufacturer())) {
                    tyre.setManufacturer(new_brand);
                    checkTextTyre();
                }
            }
        });
        desc_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String new_desc = editable.toString().trim();
                if (!new_desc.equals(tyre.getDescription())) {
                    tyre.setDescription(new_desc);
                    checkTextTyre();
                }
            }
        });

        // The view does not copy anything itself; the host decides what copy means.
        copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.copy();
            }
        });

        // When the custom fields are already shown, pressing the button goes back to the dropdowns
        // at once. Otherwise a yes/no dialog must be confirmed before custom entry opens.
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rim_text.getVisibility() == View.VISIBLE)
                    toggleCustomTire();
                else {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // One listener serves both dialog buttons; only BUTTON_POSITIVE acts,
                            // so "no" just dismisses.
                            if (which == DialogInterface.BUTTON_POSITIVE)
                                toggleCustomTire();
                        }
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.confirm_adding_tyre_reference).setPositiveButton(R.string.yes, dialogClickListener).setNegativeButton(R.string.no, dialogClickListener).show();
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
     * Switches between the two modes. Leaving text mode marks the tyre as unmatched (id 0, empty
     * EAN), copies every field back into it, refills the spinners with "?" entries and reports the
     * tyre. Entering text mode marks it as custom, then mirrors its values into the fields and
     * validates them.
     */
    private void toggleCustomTire() {
        if (rim_text.getVisibility() == View.VISIBLE) {
            hideTyreText();

            // Clear the reference id and EAN.
            tyre.setId(0);
            tyre.setEan("");

            // Set the tyre details.
            tyre.setSize(Parser.parseFloat(rim_text.getText().toString().trim()));
            tyre.setWidth(Parser.parseInt(width_text.getText().toString().trim()));
            tyre.setHeight(Parser.parseInt(height_text.getText().toString().trim()));
            tyre.setSpeed(speed_text.getText().toString().trim());
            tyre.setCarry_capacity(Parser.parseInt(load_text.getText().toString().trim()));
            tyre.setManufacturer(brand_text.getText().toString().trim());
            tyre.setDescription(desc_text.getText().toString().trim());

            // Cleared so the spinners built next start with the "?" entry, since the typed values
            // may not exist in the table.
            selectFullTyre = false;
            setTyreDropdown();
            listener.onTyreChange(tyre);
        } else {
            // Switch to input fields for the new tyre details.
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
            // Mark the tyre as a custom tyre.
            tyre.setId(-1);
            tyre.setEan(null);

            // The fields are filled first. The watchers then see equal values and stay silent, so
            // the explicit checkTextTyre call reports the state exactly once.
            updateTyreText();
            checkTextTyre();
        }
    }

    /**
     * Restores dropdown mode. The load field and its separator have no spinner of their own
     * because load and speed share the speed spinner as "load/speed".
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

    /**
     * Writes each tyre property into its field only when the text differs, then moves the cursor
     * to the end. Numeric zero defaults show as text, so a fresh tyre's width appears as "0" and a
     * size of 22.5 appears as "22.5".
     */
    private void updateTyreText() {
        if (!rim_text.getText().toString().equals(tyre.getSize() + "")) {
            rim_text.setText(tyre.getSize() + "");
            rim_text.setSelection(rim_text.getText().length());
        }
        if (!width_text.getText().toString().equals(tyre.getWidth() + "")) {
            width_text.setText(tyre.getWidth() + "");
            width_text.setSelection(width_text.getText().length());
        }
        if (!height_text.getText().toString().equals(tyre.getHeight() + "")) {
            height_text.setText(tyre.getHeight() + "");
            height_text.setSelection(height_text.getText().length());
        }
        if (!speed_text.getText().toString().equals(tyre.getSpeed())) {
            speed_text.setText(tyre.getSpeed());
            speed_text.setSelection(speed_text.getText().length());
        }
        if (!load_text.getText().toString().equals(tyre.getCarry_capacity() + "")) {
            load_text.setText(tyre.getCarry_capacity() + "");
            load_text.setSelection(load_text.getText().length());
        }
        if (!brand_text.getText().toString().equals(tyre.getManufacturer())) {
            brand_text.setText(tyre.getManufacturer());
            brand_text.setSelection(brand_text.getText().length());
        }
        if (!desc_text.getText().toString().equals(tyre.getDescription())) {
            desc_text.setText(tyre.getDescription());
            desc_text.setSelection(desc_text.getText().length());
        }
    }

    /**
     * Size, width and height must each be at least 1, and speed, manufacturer and description must
     * be non-empty; the load index is not checked, so a load of 0 still counts as complete. For
     * example, width 315, height 80 and size 22.5 with an empty description goes to
     * onCustomTyreIncomplete.
     */
    private void checkTextTyre() {
        if (tyre.getSize() < 1 ||
                tyre.getWidth() < 1 ||
                tyre.getHeight() < 1 ||
                tyre.getSpeed().equals("") ||
                tyre.getManufacturer().equals("") ||
                tyre.getDescription().equals(""))
            listener.onCustomTyreIncomplete();
        else
            listener.onTyreChange(tyre);
    }

    /**
     * Releases the shared database; setDB reopens it if the view queries again later.
     */
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (db != null && db.isOpen())
            db.close();
    }

    /**
     * A custom tyre (null EAN, nonzero id) is always applied. Any other tyre is ignored when its
     * id equals the current one, so an id of 0 while the view also holds id 0 changes nothing.
     * Otherwise the old spinner listeners are removed so the previous chain cannot react during
     * setTyre, and setTyreDropdown attaches fresh ones.
     */
    public void changeTyre(Tyre tyre) {
        if (tyre.getEan() == null && tyre.getId() != 0) {
            // Set this tyre.
            setTyre(tyre);
            return;
        }
        if (tyre.getId() == this.tyre.getId())
            return; // Don't update anything if we already have the correct tyre.

        // Disable all listeners to prevent the selected tyre from automatically changing.
        rim.setOnItemSelectedListener(null);
        width.setOnItemSelectedListener(null);
        height.setOnItemSelectedListener(null);
        speed.setOnItemSelectedListener(null);
        brand.setOnItemSelectedListener(null);
        desc.setOnItemSelectedListener(null);

        setTyre(tyre);
    }

    /**
     * Runs the query and collects column 0 as strings, optionally led by "?", and falls back to a
     * lone "?" when the result is empty. It then selects value or index 0. For example, with list
     * ["?", "295", "315"], value "315" selects index 2, while value "0" gives indexOf -1, which
     * Math.max turns into 0, selecting "?". The cascade relies on the spinner reporting this
     * selection to its listener.
     */
    private void setDropdown(String query, String[] args, Spinner spinner, String value, boolean add_question_mark) {
        ArrayList<String> list = new ArrayList<String>();
        if (add_question_mark) list.add("?");
        Cursor cursor;
        setDB();
        cursor = db.rawQuery(query, args);
        if (cursor.moveToFirst()) {
            do {
                list.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (list.size() == 0) list.add("?");
        ArrayAdapter<String> adp = new ArrayAdapter<String>(getContext(), android.R.layout.simple_selectable_list_item, list);
        spinner.setAdapter(adp);
        spinner.setSelection(Math.max(0, list.indexOf(value)));
    }

    // Set the object "db" as a readable database.
    public void setDB() {
        // A closed connection, as after onDetachedFromWindow, is replaced by a new readable one;
        // an open one is reused.
        if (db == null || !db.isOpen())
            db = new SQLiteHelper(getContext().getApplicationContext()).getReadableDatabase();
    }

    // Given a tyre, set the current tyre view to be that tyre.
    public void setTyre(Tyre tyre) {
        // Custom path: values are copied into the existing instance instead of replacing it, so
        // holders of the old reference see the update. Then text mode is entered, or the fields
        // are just refreshed if it is already on. Deleted tyres never take this path.
        if (tyre.getEan() == null && tyre.getId() != 0 && !tyre.isDeleted()) {
            if (this.tyre == null)
                this.tyre = new Tyre();
            // Custom tyre; just set the tyre details.
            this.tyre.setId(tyre.getId());
            this.tyre.setEan(null);
            this.tyre.setSize(tyre.getSize());
            this.tyre.setWidth(tyre.getWidth());
            this.tyre.setHeight(tyre.getHeight());
            this.tyre.setSpeed(tyre.getSpeed());
            this.tyre.setManufacturer(tyre.getManufacturer());
            this.tyre.setDescription(tyre.getDescription());
            this.tyre.setSeason(tyre.getSeason());
            this.tyre.setCarry_capacity(tyre.getCarry_capacity());

            if (rim_text.getVisibility() == View.GONE)
                toggleCustomTire();
            else updateTyreText();

            return;
        }
        // Create a new tyre.
        this.tyre = new Tyre();

        if (tyre.getId() > 0 && !tyre.isDeleted()) {
            Cursor cursor;
            setDB();
            // The row must match both the id and the current season, so a tyre stored under
            // another season shows the not-found toast and stays blank.
            cursor = db.rawQuery("SELECT id, size, width, height, speed, carry_capacity, manufacturer, description, season, ean FROM tyre WHERE season = " + season + " AND id = " + tyre.getId(), null);
            if (cursor.moveToFirst()) {
                this.tyre.setId(cursor.getInt(0));
                this.tyre.setSize(cursor.getFloat(1));
                this.tyre.setWidth(cursor.getInt(2));
                this.tyre.setHeight(cursor.getInt(3));
                this.tyre.setSpeed(cursor.getString(4));
                this.tyre.setCarry_capacity(cursor.getInt(5));
                this.tyre.setManufacturer(cursor.getString(6));
                this.tyre.setDescription(cursor.getString(7));
                this.tyre.setSeason(cursor.getInt(8));
                this.tyre.setEan(cursor.getString(9));
                // Fill the dropdowns without the "?" placeholder.
                selectFullTyre = true;
            } else Toast.makeText(getContext(), getContext().getString(R.string.tyre_not_found), Toast.LENGTH_SHORT).show();
            cursor.close();
        }
        // The spinners are rebuilt from the loaded values first; only then is dropdown mode
        // restored if the text fields were showing.
        setTyreDropdown();
        // If the custom tyre fields are shown, switch back to the dropdowns.
        if (rim.getVisibility() == View.GONE)
            hideTyreText();
    }

    /**
     * Fills the width spinner and attaches one listener per level. Each listener stores its pick
     * into the tyre, unless the pick is "?", and fills the next spinner filtered by every earlier
     * value. The next list gets a "?" entry only when the current pick was "?". On "?" the tyre
     * keeps its previous value, and that value still filters the next query.
     */
    private void setTyreDropdown() {
        // Width:
        setDropdown("SELECT DISTINCT width FROM tyre WHERE season = ? ORDER BY width", new String[]{"" + season}, width, "" + tyre.getWidth(), !selectFullTyre);
        width.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adp, View v, int position, long id) {
                String compare = adp.getItemAtPosition(position).toString();
                if (!compare.equals("?"))
                    tyre.setWidth(Parser.parseInt(compare));
                // For example, picking "315" queries heights with args [season, "315"] and
                // preselects the tyre's current height if it appears in the result, otherwise the
                // first entry.
                String[] arg = new String[]{"" + season, "" + tyre.getWidth()};
                setDropdown("SELECT DISTINCT height FROM tyre WHERE season = ? AND width = ? ORDER BY height", arg, height, "" + tyre.getHeight(), compare.equals("?"));
            }

            public void onNothingSelected(AdapterView<?> adp) {
            }
        });
        // Height:
        height.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adp, View v, int position, long id) {
                String compare = adp.getItemAtPosition(position).toString();
                if (!compare.equals("?"))
                    tyre.setHeight(Parser.parseInt(compare));
                String[] arg = new String[]{"" + season, "" + tyre.getWidth(), "" + tyre.getHeight()};
                setDropdown("SELECT DISTINCT size FROM tyre WHERE season = ? AND width = ? AND height = ? ORDER BY size", arg, rim, "" + tyre.getSize(), compare.equals("?"));
            }

            public void onNothingSelected(AdapterView<?> adp) {
            }
        });
        // Rim:
        rim.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adp, View v, int position, long id) {
                String compare = adp.getItemAtPosition(position).toString();
                if (!compare.equals("?"))
                    tyre.setSize(Parser.parseFloat(compare));
                String[] arg = new String[]{"" + season, "" + tyre.getWidth(), "" + tyre.getHeight(), "" + tyre.getSize()};
                // SQLite's || operator joins load and speed into one entry such as "154/M", and
                // the preselect value is built the same way so indexOf can match it.
                setDropdown("SELECT DISTINCT carry_capacity || '/' || speed FROM tyre WHERE season = ? AND width = ? AND height = ? AND size = ? ORDER BY carry_capacity, speed", arg, speed, tyre.getCarry_capacity() + "/" + tyre.getSpeed(), compare.equals("?"));
            }

            public void onNothingSelected(AdapterView<?> adp) {
            }
        });
        // Speed / Load index:
        speed.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adp, View v, int position, long id) {
                String compare = adp.getItemAtPosition(position).toString();
                if (!compare.equals("?")) {
                    try {
                        // Attempt to extract speed rating and load index.
                        int index = compare.indexOf("/");
                        String _speed = compare.substring(index + 1);
                        int _carry_capacity = Parser.parseInt(compare.substring(0, index));
                        tyre.setSpeed(_speed);
                        tyre.setCarry_capacity(_carry_capacity);
                    } catch (Exception e) {
                        tyre.setSpeed("");
                        tyre.setCarry_capacity(0);
                    }
                }
                String[] arg = new String[]{"" + season, "" + tyre.getWidth(), "" + tyre.getHeight(), "" + tyre.getSize(), tyre.getSpeed(), tyre.getCarry_capacity() + ""};
                setDropdown("SELECT DISTINCT manufacturer FROM tyre WHERE season = ? AND width = ? AND height = ? AND size = ? AND speed = ? AND carry_capacity = ? ORDER BY manufacturer", arg, brand, tyre.getManufacturer(), compare.equals("?"));
            }

            public void onNothingSelected(AdapterView<?> adp) {
            }
        });
        // Brand:
        brand.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adp, View v, int position, long id) {
                // The manufacturer is stored even when it is "?". Whether the description list
                // gets a "?" depends on selectFullTyre, not on this pick.
                String compare = adp.getItemAtPosition(position).toString();
                tyre.setManufacturer(compare);
                String[] arg = new String[]{"" + season, "" + tyre.getWidth(), "" + tyre.getHeight(), "" + tyre.getSize(), tyre.getSpeed(), tyre.getCarry_capacity() + "", tyre.getManufacturer()};
                setDropdown("SELECT DISTINCT description FROM tyre WHERE season = ? AND width = ? AND height = ? AND size = ? AND speed = ? AND carry_capacity = ? AND manufacturer = ? ORDER BY description", arg, desc, tyre.getDescription(), !selectFullTyre);
            }

            public void onNothingSelected(AdapterView<?> adp) {
            }
        });
        // Description:
        desc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adp, View v, int position, long id) {
                String compare = adp.getItemAtPosition(position).toString();
                // Only a changed description runs selectTyre. An unchanged one, such as the
                // preselected value after setTyre loads a stored row, skips the lookup and only
                // clears selectFullTyre so later refills include "?" again.
                if (!compare.equals(tyre.getDescription())) {
                    tyre.setDescription(compare);
                    selectTyre();
                } else selectFullTyre = false;
            }

            public void onNothingSelected(AdapterView<?> adp) {
            }
        });
    }

    /**
     * With description "?", the tyre is unmatched: if its id is already 0 nothing is reported,
     * otherwise the id and EAN are cleared and the tyre is reported. Any other description looks
     * up the lowest-id row matching all eight attributes and copies its id, EAN, load, run-flat
     * flag and season. A missing row only shows a toast, with no report and selectFullTyre left
     * unchanged.
     */
    public void selectTyre() {
        // If the description is "?", we have not finished selecting the tyre.
        if (tyre.getDescription().equals("?")) {
            if (tyre.getId() == 0)
                return; // Already cleared; nothing to report.
            // Otherwise, clear the reference id and EAN.
            tyre.setId(0);
            tyre.setEan("");
        } else {
            // Search for the matching tyre reference.
            Cursor cursor;
            setDB();
            // The arguments follow this query's placeholder order, where size comes before width,
            // unlike the spinner queries.
            String[] arg = new String[]{"" + season, "" + tyre.getSize(), "" + tyre.getWidth(), "" + tyre.getHeight(), tyre.getSpeed(), tyre.getCarry_capacity() + "", tyre.getManufacturer(), tyre.getDescription()};
            cursor = db.rawQuery("SELECT id, ean, carry_capacity, run_flat, season FROM tyre WHERE season = ? AND size = ? AND width = ? AND height = ? AND speed = ? AND carry_capacity = ? AND manufacturer = ? AND description = ? ORDER BY id LIMIT 1", arg);
            if (cursor.moveToFirst()) {
                // Select this tyre.
                tyre.setId(cursor.getInt(0));
                tyre.setEan(cursor.getString(1));
                tyre.setCarry_capacity(cursor.getInt(2));
                // run_flat is stored as an integer; only 1 maps to true.
                tyre.setRun_flat_tyre(cursor.getInt(3) == 1);
                tyre.setSeason(cursor.getInt(4));
            } else {
                Toast.makeText(getContext(), getContext().getString(R.string.tyre_not_found), Toast.LENGTH_SHORT).show();
                cursor.close();
                return;
            }
            cursor.close();
        }
        selectFullTyre = false;
        listener.onTyreChange(tyre);
    }
}
