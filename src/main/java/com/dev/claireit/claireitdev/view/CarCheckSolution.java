/*
 * Three spinners for a type, a value and a unit, each listing a placeholder followed by the items'
 * text. setChoices builds each list and attaches a listener that stores the selected text, or null
 * for the placeholder, in sType, sValue or sUnit, then reports all three current values together
 * to the registered listener. setDefaultChoices preselects entries by matching text and reads the
 * arrays filled by setChoices, so it must run after it. A listener must be set before the spinners
 * deliver a selection event.
 */
package com.dev.claireit.claireitdev.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.model.QuestionGroup;

import java.util.List;

public class CarCheckSolution extends LinearLayout {
    public Spinner mType;
    public Spinner mValue;
    public Spinner mUnit;
    /**
     * Texts shown by each spinner: index 0 is the placeholder and index i + 1 holds item i of the
     * matching list.
     */
    public String[] types;
    public String[] values;
    public String[] units;
    public OnChoiceChangeListener onChoiceChangeListener;
    public Context context;
    /**
     * Current selection of each spinner, null while the placeholder is selected or before any
     * selection arrives.
     */
    public String sType;
    public String sValue;
    public String sUnit;

    public CarCheckSolution(Context context) {
        super(context);
        this.context = context;
        initializeViews();
    }

    public CarCheckSolution(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initializeViews();
    }

    public CarCheckSolution(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initializeViews();
    }

    /**
     * Makes onFinishInflate run its body only once, whether it is reached from the constructor or
     * later from the framework.
     */
    public boolean inflated = false;

    private void initializeViews() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.item_car_check_solution, this);
        }
        // Called directly so the three spinners are bound as soon as the constructor returns.
        onFinishInflate();
    }

    @Override
    protected void onFinishInflate() {
        if (inflated) {
            return;
        }
        inflated = true;
        super.onFinishInflate();
        mUnit = findViewById(R.id.spinner_unit);
        mType = findViewById(R.id.spinner_type);
        mValue = findViewById(R.id.spinner_value);
    }

    public void setChoices(List<QuestionGroup.Question.QuestionElement.Configuration.Item> typeList,
                           List<QuestionGroup.Question.QuestionElement.Configuration.Item> valueList,
                           List<QuestionGroup.Question.QuestionElement.Configuration.Item> unitList) {
        // One slot longer than the list so the placeholder can take slot 0; two items give a
        // length-3 array.
        types = new String[typeList.size() + 1];
        types[0] = context.getString(R.string.make_choice);
        for (int i = 0; i < typeList.size(); i++) {
            types[i + 1] = typeList.get(i).toString();
        }
        ArrayAdapter spinnerAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_selectable_list_item, types);
        mType.setAdapter(spinnerAdapter);
        mType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The placeholder is detected by text, not by position, so an item whose text
                // equals the placeholder string also yields null.
                if (!parent.getItemAtPosition(position).toString().equals(context.getString(R.string.make_choice)))
                    sType = parent.getItemAtPosition(position).toString();
                else
                    sType = null;

                // All three values are passed, so the listener always gets the latest state of the
                // other two spinners as well.
                onChoiceChangeListener.onChoiceChange(sType, sValue, sUnit);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        values = new String[valueList.size() + 1];
        values[0] = context.getString(R.string.make_choice);
        for (int i = 0; i < valueList.size(); i++) {
            values[i + 1] = valueList.get(i).toString();
        }

        spinnerAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_selectable_list_item, values);
        mValue.setAdapter(spinnerAdapter);
        mValue.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!parent.getItemAtPosition(position).toString().equals(context.getString(R.string.make_choice)))
                    sValue = parent.getItemAtPosition(position).toString();
                else
                    sValue = null;

                onChoiceChangeListener.onChoiceChange(sType, sValue, sUnit);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        units = new String[unitList.size() + 1];
        units[0] = context.getString(R.string.make_choice);
        for (int i = 0; i < unitList.size(); i++) {
            units[i + 1] = unitList.get(i).toString();
        }

        spinnerAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_selectable_list_item, units);
        mUnit.setAdapter(spinnerAdapter);
        mUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!parent.getItemAtPosition(position).toString().equals(context.getString(R.string.make_choice)))
                sUnit = parent.getItemAtPosition(position).toString();
                else
                    sUnit = null;

                onChoiceChangeListener.onChoiceChange(sType, sValue, sUnit);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public void setOnChoiceChangeListener(OnChoiceChangeListener onChoiceChangeListener) {
        this.onChoiceChangeListener = onChoiceChangeListener;
    }

    public interface OnChoiceChangeListener {
        void onChoiceChange(String type, String value, String unit);
    }

    /**
     * Selects, in each spinner, the first entry whose text equals the given string; with no match,
     * or a null argument, that spinner is left unchanged.
     */
    public void setDefaultChoices(String type, String value, String unit) {
        int k = -1;
        for (int i = 0; i < types.length; i++) {
            if (types[i].equals(type)) {
                k = i;
                break;
            }
        }
        // k > 0 rules out both no match (-1) and the placeholder (0); with types {placeholder,
        // "A", "B"} and type "B", k is 2.
        if (k > 0)
            mType.setSelection(k);

        k = -1;
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                k = i;
                break;
            }
        }
        if (k > 0)
            mValue.setSelection(k);

        k = -1;
        for (int i = 0; i < units.length; i++) {
            if (units[i].equals(unit)) {
                k = i;
                break;
            }
        }
        if (k > 0)
            mUnit.setSelection(k);

    }

}
