/*
 * A compound view for choosing a tyre in one of two modes. In dropdown mode, a chain of spinners
 * is filled from the local SQLite `tyre` table, and each choice narrows the next list in the order
 * width, height, rim size, load/speed, manufacturer, description. In custom mode, text fields edit
 * the same shared `tyre` object field by field. Both modes report through `OnTyreChangeListener`.
 * The listener is called without a null check, so it must be set before the user touches the view.
 * `setDB` opens the database lazily, and `onDetachedFromWindow` closes it.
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

/**
 * Dropdown mode shows the spinners, and custom mode shows the text fields and `ls_separator`. The
 * `add` button switches between the modes, and its icon shows which way it will switch.
 */
public class TyreDropdownView extends ConstraintLayout {

    /**
     * Receives every result. It is dereferenced directly in the click handlers, `checkTextTyre`,
     * `toggleCustomTire` and `selectTyre`.
     */
    public OnTyreChangeListener listener;
    /**
     * `inflated` lets `onFinishInflate` bind children only once. The constructors call it by hand,
     * and the framework may call it again after XML inflation. `selectFullTyre` is true after
     * `setTyre` loads a complete catalog row. While it is true, the width and description lists
     * are built without the leading "?" placeholder, so the stored choice is selected directly.
     */
    public boolean inflated = false, selectFullTyre;
    /**
     * A `season` below 0 means no season filter, and every query then uses `season != 3` instead.
     * `position` and `axle` are only stored for callers; nothing in this class reads them.
     */
    public int season = -1, position, axle;
    /**
     * A single object owned by the view and mutated by the text watchers, the spinner listeners
     * and the database lookups. The listener receives this same instance, not a copy.
     */
    public Tyre tyre = new Tyre();
    /**
     * Opened on demand by `setDB` and closed when the view is detached.
     */
    public SQLiteDatabase db;

    /**
     * The speed field and speed spinner differ: in dropdown mode one spinner holds "load/speed"
     * pairs, while in text mode load and speed have separate fields.
     */
    public EditText rim_text, width_text, height_text, speed_text, load_text, brand_text, desc_text;
    public Spinner rim, width, height, speed, brand, desc;
    public ImageButton copy, add;
    public View ls_separator;

    public TyreDropdownView(Context context) {
        super(context);
        // Every constructor goes through `initializeViews`, so the children are bound as soon as
        // the object exists.
        initializeViews();
    }

    public TyreDropdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews();
    }

    public TyreDropdownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeViews();
    }

    /**
     * Inflates the layout into this view and then calls `onFinishInflate` directly, so
     * `findViewById` lookups and listeners are ready before any setter such as `setTyre` or
     * `changeSeason` is called.
     */
    private void initializeViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) inflater.inflate(R.layout.item_car_check_tyre_dropdown, this);
        // A generated id keeps several instances in the same parent from sharing an id.
        this.setId(View.generateViewId());
        onFinishInflate();
    }

    public void setOnTyreChangeListener(OnTyreChangeListener dropdownListener) {
        listener = dropdownListener;
    }

    @Override
    protected void onFinishInflate() {
        // Without this guard, a second call would register a second set of text watchers and click
        // handlers.
        if (inflated) return;
        else inflated = true;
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

        // Each watcher below follows the same pattern. It trims and parses the field, writes it
        // into `tyre` only when the value differs, and then revalidates. The comparison stops
        // `updateTyreText` writes of an unchanged value from producing duplicate listener calls.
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
                // Exact float comparison: typing "16" when the size is already 16.0 changes
                // nothing and fires no callback.
                if (size != tyre.getSize()) {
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
                if (width != tyre.getWidth()) {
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
                if (height != tyre.getHeight()) {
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
                // `tyre.getSpeed()` is passed as the argument to `equals`, so a null speed on the
                // tyre counts as a change rather than throwing.
                if (!speed.equals(tyre.getSpeed())) {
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
                int load = Parser.parseInt(s.toString().trim());
                // The load is written and reported, but `checkTextTyre` never requires it, so a
                // load of 0 still yields a complete tyre.
                if (load != tyre.getCarry_capacity()) {
                    tyre.setCarry_capacity(load);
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
                if (!brand.equals(tyre.getManufacturer())) {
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
                String desc = s.toString().trim();
                if (!desc.equals(tyre.getDescription())) {
                    tyre.setDescription(desc);
                    checkTextTyre();
                }
            }
        });

        // Copying is left entirely to the listener; the view keeps no state for it.
        copy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.copy();
            }
        });
        add.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving custom mode happens at once. Entering it asks for confirmation first,
                // because it drops the current catalog id and EAN.
                if (rim_text.getVisibility() == VISIBLE) {
                    toggleCustomTire();
                } else {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    toggleCustomTire();
                                    break;
                                // "No" only dismisses the dialog and leaves the mode unchanged.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;
                            }
                        }
                    };
                    new AlertDialog.Builder(getContext()).setMessage(R.string.confirm_adding_tyre_reference).setPositiveButton(R.string.yes, dialogClickListener).setNegativeButton(R.string.no, dialogClickListener).show();
                }
            }
        });
    }

    //region GET_SET

    public int getPosition() {
        return position;
    }

    /**
     * Stored for callers only; changing it has no effect on what the view shows or reports.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    public int getAxle() {
        return axle;
    }

    public void setAxle(int axle) {
        this.axle = axle;
    }

    //endregion

    //region TXT

    private void toggleCustomTire() {
        // Custom to dropdown: the tyre is marked as having no catalog entry (id 0, EAN ""), takes
        // the final text values, and the spinners are rebuilt. Dropdown to custom: the tyre is
        // marked custom with id -1 and a null EAN. `setTyre` and `changeTyre` recognise that
        // pairing (null EAN with a nonzero id) as a custom tyre.
        if (rim_text.getVisibility() == VISIBLE) {
            hideTyreText();
            tyre.setId(0);
            tyre.setEan("");
            // Re-reads every field, not just the tracked values, so the reported tyre matches
            // exactly what is on screen at the moment of switching.
            tyre.setSize(Parser.parseFloat(rim_text.getText().toString().trim()));
            tyre.setWidth(Parser.parseInt(width_text.getText().toString().trim()));
            tyre.setHeight(Parser.parseInt(height_text.getText().toString().trim()));
            tyre.setSpeed(speed_text.getText().toString().trim());
            tyre.setCarry_capacity(Parser.parseInt(load_text.getText().toString().trim()));
            tyre.setManufacturer(brand_text.getText().toString().trim());
            tyre.setDescription(desc_text.getText().toString().trim());
            // Cleared so the rebuilt width list starts with the "?" placeholder instead of jumping
            // to a stored choice.
            selectFullTyre = false;
            setTyreDropdown();
            // Reported here because `setTyreDropdown` only reports once the cascade reaches a
            // description.
            listener.onTyreChange(tyre);
        } else {
            add.setImageResource(R.drawable.ic_undo_black_24dp);
            rim_text.setVisibility(VISIBLE);
            width_text.setVisibility(VISIBLE);
            height_text.setVisibility(VISIBLE);
            speed_text.setVisibility(VISIBLE);
            load_text.setVisibility(VISIBLE);
            ls_separator.setVisibility(VISIBLE);
            brand_text.setVisibility(VISIBLE);
            desc_text.setVisibility(VISIBLE);
            rim.setVisibility(GONE);
            width.setVisibility(GONE);
            height.setVisibility(GONE);
            speed.setVisibility(GONE);
            brand.setVisibility(GONE);
            desc.setVisibility(GONE);
            // The id is set after the caller's id may have been copied in by `setTyre`, so a
            // custom tyre shown this way always ends up with id -1.
            tyre.setId(-1);
            tyre.setEan(null);
            // Filling the fields fires the watchers for any values that differ. The explicit
            // `checkTextTyre` after it guarantees one report even when no field changed.
            updateTyreText();
            checkTextTyre();
        }
    }

    private void hideTyreText() {
        add.setImageResource(R.drawable.ic_add_black_24dp);
        rim_text.setVisibility(GONE);
        width_text.setVisibility(GONE);
        height_text.setVisibility(GONE);
        speed_text.setVisibility(GONE);
        load_text.setVisibility(GONE);
        ls_separator.setVisibility(GONE);
        brand_text.setVisibility(GONE);
        desc_text.setVisibility(GONE);
        rim.setVisibility(VISIBLE);
        width.setVisibility(VISIBLE);
        height.setVisibility(VISIBLE);
        speed.setVisibility(VISIBLE);
        brand.setVisibility(VISIBLE);
        desc.setVisibility(VISIBLE);
    }

    /**
     * Writes a field only when its text differs from the tyre, and then moves the cursor to the
     * end. This avoids resetting the cursor while the user types, since each keystroke comes back
     * here only through a changed value.
     */
    private void updateTyreText() {
        if (!rim_text.getText().toString().equals(tyre.getSize() + "")) {
            // A whole size is shown without decimals: a size of 16.0 becomes "16", while 16.5
            // stays "16.5".
            rim_text.setText((tyre.getSize() == (int) tyre.getSize()) ? (int) tyre.getSize() + "" : tyre.getSize() + "");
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
     * Complete means season ≥ 0, size, width and height each ≥ 1, and non-empty speed,
     * manufacturer and description. For example, season 1, 205/55 R16, speed "V", a brand and a
     * description gives `onTyreChange`; the same tyre with season -1 gives
     * `onCustomTyreIncomplete`.
     */
    private void checkTextTyre() {
        if (this.tyre.getSeason() < 0 || this.tyre.getSize() < 1 || this.tyre.getWidth() < 1 || this.tyre.getHeight() < 1 || this.tyre.getSpeed().equals("") || this.tyre.getManufacturer().equals("") || this.tyre.getDescription().equals("")) {
            listener.onCustomTyreIncomplete();
        } else {
            listener.onTyreChange(this.tyre);
        }
    }

    //endregion

    //region CORE
    //==============================================================================================

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // `setDB` reopens the database if the view is attached again later.
        if (db != null && db.isOpen()) db.close();
    }

    /**
     * A custom tyre (null EAN, nonzero id) is always applied. A catalog tyre is applied only when
     * its id differs from the current one. Before that, all spinner listeners are removed, so the
     * new adapters don't run the old cascade; `setTyreDropdown` registers fresh ones.
     */
    public void changeTyre(Tyre tyre) {
        if (tyre.getEan() == null && tyre.getId() != 0) setTyre(tyre);
        else if (tyre.getId() != this.tyre.getId()) {
            rim.setOnItemSelectedListener(null);
            width.setOnItemSelectedListener(null);
            height.setOnItemSelectedListener(null);
            speed.setOnItemSelectedListener(null);
            brand.setOnItemSelectedListener(null);
            desc.setOnItemSelectedListener(null);
            setTyre(tyre);
        }
    }

    public void changeSeason(int season) {
        // Repeating the current season does nothing, which prevents rebuilding every list on
        // redundant calls.
        if (season == this.season) return;
        this.season = season;
        this.tyre.setSeason(season);
        // In custom mode the new season can only make the tyre complete or incomplete. In dropdown
        // mode the whole chain is rebuilt from width, because every list is filtered by season.
        if (rim_text.getVisibility() == VISIBLE) checkTextTyre();
        else setTyreDropdown();
    }

    /**
     * Fills `spinner` from the first column of `query`, optionally with a leading "?". It then
     * selects the item equal to `selected`, or index 0 when it is absent (`indexOf` gives -1, and
     * `max` turns that into 0). For example, with values ["?","195","205"], selecting "205" picks
     * index 2 and selecting "0" picks "?". The spinner's item-selected callback then loads the
     * next level.
     */
    private void setDropdown(final String query, final String[] args, final Spinner spinner, final String selected, boolean first_empty) {
        final ArrayList<CharSequence> values = new ArrayList<>();
        if (first_empty) values.add("?");
        setDB();
        final Cursor c = db.rawQuery(query, args);
        if (c.moveToFirst()) {
            do {
                values.add(c.getString(0));
            } while (c.moveToNext());
        }
        c.close();
        // An empty result still gets a "?" item, so the spinner is never empty and its selection
        // callback can continue the cascade.
        if (values.size() == 0) values.add("?");
        final ArrayAdapter adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_selectable_list_item, values);
        spinner.setAdapter(adapter);
        spinner.setSelection(Math.max(0, values.indexOf(selected)));
    }

    /**
     * Opens a readable database through `SQLiteHelper` whenever none is open, including after
     * `onDetachedFromWindow` closed it. The application context is used, so the handle doesn't
     * hold this view's context.
     */
    public void setDB() {
        if (db == null || !db.isOpen()) {
            SQLiteDatabase database;
            database = new SQLiteHelper(getContext().getApplicationContext()).getReadableDatabase();
            db = database;
        }
    }

    /**
     * Catalog path: a non-null EAN, id 0, or a deleted tyre. The view starts from a blank `Tyre`,
     * and only a live positive id is looked up. Anything else, including a deleted tyre, leaves
     * the blank tyre, so all lists open at "?".
     */
    public void setTyre(final Tyre tyre) {
        if (tyre.getEan() != null || tyre.getId() == 0 || tyre.isDeleted()) {
            this.tyre = new Tyre();
            if (tyre.getId() > 0 && !tyre.isDeleted()) {
                setDB();
                // The id is an int, so it is concatenated directly into the SQL text.
                final Cursor c = db.rawQuery("SELECT id, size, width, height, speed, carry_capacity, manufacturer, description, season, ean FROM tyre WHERE id = " + tyre.getId(), null);
                if (c.moveToFirst()) {
                    this.tyre.setId(c.getInt(0));
                    this.tyre.setSize(c.getFloat(1));
                    this.tyre.setWidth(c.getInt(2));
                    this.tyre.setHeight(c.getInt(3));
                    this.tyre.setSpeed(c.getString(4));
                    this.tyre.setCarry_capacity(c.getInt(5));
                    this.tyre.setManufacturer(c.getString(6));
                    this.tyre.setDescription(c.getString(7));
                    this.tyre.setSeason(c.getInt(8));
                    this.tyre.setEan(c.getString(9));
                    // Makes the width and description lists omit "?" and adopts the row's season.
                    // The cascade therefore lands on this exact tyre and ends in `selectTyre`.
                    this.selectFullTyre = true;
                    season = this.tyre.getSeason();
                } else {
                    // On a missing row, the blank tyre stays in place and `season` keeps its
                    // previous value.
                    Toast.makeText(getContext(), getContext().getString(R.string.tyre_not_found), Toast.LENGTH_SHORT).show();
                }
                c.close();
            }
            setTyreDropdown();
            // Returns to dropdown mode if the view was showing text fields.
            if (rim.getVisibility() == GONE) hideTyreText();
        } else {
            // Custom tyre without a reference: show it in the text fields
            if (this.tyre == null) this.tyre = new Tyre();
            // Fields are copied one by one, so the caller's object never becomes the view's shared
            // tyre.
            this.tyre.setId(tyre.getId());
            this.tyre.setEan(null);
            this.tyre.setSize(tyre.getSize());
            this.tyre.setWidth(tyre.getWidth());
            this.tyre.setHeight(tyre.getHeight());
            this.tyre.setSpeed(tyre.getSpeed());
            this.tyre.setCarry_capacity(tyre.getCarry_capacity());
            this.tyre.setManufacturer(tyre.getManufacturer());
            this.tyre.setDescription(tyre.getDescription());
            this.tyre.setSeason(tyre.getSeason());
            season = this.tyre.getSeason();
            // Entering custom mode through `toggleCustomTire` also fills the fields and reports.
            // Otherwise `updateTyreText` fills the fields, and the watchers report any changed
            // values.
            if (rim_text.getVisibility() == GONE) toggleCustomTire();
            else updateTyreText();
        }
    }

    /**
     * Builds only the width list directly. Each listener registered below fills the next spinner
     * when its own selection changes, so the chain runs width, height, rim, load/speed, brand,
     * description, and finally `selectTyre`.
     */
    private void setTyreDropdown() {
        if (season < 0) {
            setDropdown("SELECT DISTINCT width FROM tyre " + "WHERE season != 3 " + "ORDER BY width", null, width, tyre.getWidth() + "", !selectFullTyre);
        } else {
            setDropdown("SELECT DISTINCT width FROM tyre " + "WHERE season = ? " + "ORDER BY width", new String[]{season + ""}, width, tyre.getWidth() + "", !selectFullTyre);
        }
        width.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String spinner_item = parent.getItemAtPosition(position).toString();
                // Choosing "?" keeps the previous width, which is still used to filter the height
                // query below.
                if (!spinner_item.equals("?")) tyre.setWidth(Parser.parseInt(spinner_item));
                if (season < 0) {
                    // The next list gets a "?" placeholder only when this level was left at "?". A
                    // real choice therefore cascades straight to a concrete value.
                    setDropdown("SELECT DISTINCT height FROM tyre " + "WHERE season != 3 AND width = ? " + "ORDER BY height", new String[]{tyre.getWidth() + ""}, height, tyre.getHeight() + "", spinner_item.equals("?"));
                } else {
                    setDropdown("SELECT DISTINCT height FROM tyre " + "WHERE season = ? AND width = ? " + "ORDER BY height", new String[]{season + "", tyre.getWidth() + ""}, height, tyre.getHeight() + "", spinner_item.equals("?"));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        height.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String spinner_item = parent.getItemAtPosition(position).toString();
                if (!spinner_item.equals("?")) tyre.setHeight(Parser.parseInt(spinner_item));
                if (season < 0) {
                    // The stored size is formatted as in `updateTyreText`, so that a whole size
                    // can be found among the list items as "16" rather than "16.0".
                    setDropdown("SELECT DISTINCT size FROM tyre " + "WHERE season != 3 AND width = ? AND height = ? " + "ORDER BY size", new String[]{tyre.getWidth() + "", tyre.getHeight() + ""}, rim, (tyre.getSize() == (int) tyre.getSize()) ? (int) tyre.getSize() + "" : tyre.getSize() + "", spinner_item.equals("?"));
                } else
                    setDropdown("SELECT DISTINCT size FROM tyre " + "WHERE season = ? AND width = ? AND height = ? " + "ORDER BY size", new String[]{season + "", tyre.getWidth() + "", tyre.getHeight() + ""}, rim, (tyre.getSize() == (int) tyre.getSize()) ? (int) tyre.getSize() + "" : tyre.getSize() + "", spinner_item.equals("?"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        rim.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String spinner_item = parent.getItemAtPosition(position).toString();
                if (!spinner_item.equals("?")) tyre.setSize(Parser.parseFloat(spinner_item));
                if (season < 0) {
                    // Load and speed share one spinner as "load/speed" text (e.g. "91/V"). The
                    // preselected value is built in the same form, and the list is ordered by
                    // speed.
                    setDropdown("SELECT DISTINCT carry_capacity || '/' || speed FROM tyre " + "WHERE season != 3 AND width = ? AND height = ? AND size = ? " + "ORDER BY speed", new String[]{tyre.getWidth() + "", tyre.getHeight() + "", tyre.getSize() + ""}, speed, tyre.getCarry_capacity() + "/" + tyre.getSpeed(), spinner_item.equals("?"));
                } else
                    setDropdown("SELECT DISTINCT carry_capacity || '/' || speed FROM tyre " + " WHERE season = ? AND width = ? AND height = ? AND size = ? " + "ORDER BY speed", new String[]{season + "", tyre.getWidth() + "", tyre.getHeight() + "", tyre.getSize() + ""}, speed, tyre.getCarry_capacity() + "/" + tyre.getSpeed(), spinner_item.equals("?"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        speed.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String spinner_item = parent.getItemAtPosition(position).toString();
                if (!spinner_item.equals("?")) {
                    // Items have the form "carry_capacity/speed"
                    try {
                        // For "91/V", the separator is at 2, the speed is "V" and the load is 91.
                        // An item without "/" makes `substring(0, -1)` throw, and the catch then
                        // clears the speed and sets the load to 0.
                        int separator = spinner_item.indexOf("/");
                        String speed = spinner_item.substring(separator + 1);
                        int load_capacity = Parser.parseInt(spinner_item.substring(0, separator));
                        tyre.setSpeed(speed);
                        tyre.setCarry_capacity(load_capacity);
                    } catch (Exception e) {
                        tyre.setSpeed("");
                        tyre.setCarry_capacity(0);
                    }
                }
                if (season < 0) {
                    setDropdown("SELECT DISTINCT manufacturer FROM tyre " + "WHERE season != 3 AND width = ? AND height = ? AND size = ? AND speed = ? AND carry_capacity = ? " + "ORDER BY manufacturer", new String[]{tyre.getWidth() + "", tyre.getHeight() + "", tyre.getSize() + "", tyre.getSpeed(), tyre.getCarry_capacity() + ""}, brand, tyre.getManufacturer(), spinner_item.equals("?"));
                } else
                    setDropdown("SELECT DISTINCT manufacturer FROM tyre " + "WHERE season = ? AND width = ? AND height = ? AND size = ? AND speed = ? AND carry_capacity = ? " + "ORDER BY manufacturer", new String[]{season + "", tyre.getWidth() + "", tyre.getHeight() + "", tyre.getSize() + "", tyre.getSpeed(), tyre.getCarry_capacity() + ""}, brand, tyre.getManufacturer(), spinner_item.equals("?"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        brand.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The manufacturer is taken as-is, even "?". A "?" manufacturer matches no rows,
                // so the description list becomes just "?" and `selectTyre` clears the id.
                tyre.setManufacturer(parent.getItemAtPosition(position).toString());
                if (season < 0) {
                    // Unlike the earlier levels, this placeholder depends on `selectFullTyre`, not
                    // on the previous choice. A fully loaded tyre therefore reaches its own
                    // description without the user doing anything.
                    setDropdown("SELECT DISTINCT description FROM tyre " + "WHERE season != 3 AND width = ? AND height = ? AND size = ? AND speed = ? AND carry_capacity = ? AND manufacturer = ? " + "ORDER BY description", new String[]{tyre.getWidth() + "", tyre.getHeight() + "", tyre.getSize() + "", tyre.getSpeed(), tyre.getCarry_capacity() + "", tyre.getManufacturer()}, desc, tyre.getDescription(), !selectFullTyre);
                } else
                    setDropdown("SELECT DISTINCT description FROM tyre " + "WHERE season = ? AND width = ? AND height = ? AND size = ? AND speed = ? AND carry_capacity = ? AND manufacturer = ? " + "ORDER BY description", new String[]{season + "", tyre.getWidth() + "", tyre.getHeight() + "", tyre.getSize() + "", tyre.getSpeed(), tyre.getCarry_capacity() + "", tyre.getManufacturer()}, desc, tyre.getDescription(), !selectFullTyre);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        desc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every description choice, including the automatic one after a list rebuild,
                // resolves the tyre again.
                tyre.setDescription(parent.getItemAtPosition(position).toString());
                selectTyre();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Description "?" means no tyre is chosen. If the id is already 0, it returns silently,
     * avoiding repeat notifications. Otherwise it clears the id and sets the EAN to "", and
     * reports. A real description looks up the lowest-id row that matches every chosen field.
     */
    public void selectTyre() {
        if (tyre.getDescription().equals("?")) {
            if (tyre.getId() == 0) return;
            else {
                tyre.setId(0);
                tyre.setEan("");
            }
        } else {
            Cursor c;
            setDB();
            if (season < 0)
                c = db.rawQuery("SELECT id, ean, carry_capacity, run_flat, season FROM tyre " + "WHERE season != 3 AND size = ? AND width = ? AND height = ? AND speed = ? AND carry_capacity = ? AND manufacturer = ? AND description = ? " + "ORDER BY id LIMIT 1", new String[]{tyre.getSize() + "", tyre.getWidth() + "", tyre.getHeight() + "", tyre.getSpeed(), tyre.getCarry_capacity() + "", tyre.getManufacturer(), tyre.getDescription()});
            else
                c = db.rawQuery("SELECT id, ean, carry_capacity, run_flat, season FROM tyre " + "WHERE season = ? AND size = ? AND width = ? AND height = ? AND speed = ? AND carry_capacity = ? AND manufacturer = ? AND description = ? " + "ORDER BY id LIMIT 1", new String[]{season + "", tyre.getSize() + "", tyre.getWidth() + "", tyre.getHeight() + "", tyre.getSpeed(), tyre.getCarry_capacity() + "", tyre.getManufacturer(), tyre.getDescription()});
            // No matching row: a toast is shown and the listener is not called, so the tyre keeps
            // the fields chosen so far with its previous id.
            if (!c.moveToFirst()) {
                c.close();
                Toast.makeText(getContext(), getContext().getString(R.string.tyre_not_found), Toast.LENGTH_SHORT).show();
                return;
            }
            tyre.setId(c.getInt(0));
            tyre.setEan(c.getString(1));
            tyre.setCarry_capacity(c.getInt(2));
            // run_flat is stored as an integer, and only 1 counts as true.
            tyre.setRun_flat_tyre(c.getInt(3) == 1);
            tyre.setSeason(c.getInt(4));
            // The view adopts the row's season. A later rebuild is then filtered by that season
            // instead of the `season != 3` default.
            season = c.getInt(4);
            c.close();
        }
        // After the first resolution, later rebuilds show "?" placeholders again, so the user can
        // change a level without jumping to a stored value.
        selectFullTyre = false;
        listener.onTyreChange(tyre);
    }

    //==============================================================================================
    //endregion

    public interface OnTyreChangeListener {
        void onTyreChange(Tyre tyre);

        void onCustomTyreIncomplete();

        void copy();
    }

}
