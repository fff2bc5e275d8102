/*
 * A compound view that lets the user pick several entries from one spinner and shows each pick as
 * a removable row below it. setChoices fills the spinner with a placeholder followed by the items'
 * text. Picking any other entry calls choose, which stores the text in a sparse map under an
 * ever-increasing key, adds a row with a remove button and resets the spinner to the placeholder.
 * Each addition or removal sends the whole map to the registered listener, so
 * setOnChoiceChangeListener must be called before any choice is made.
 */
package com.dev.claireit.claireitdev.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.model.QuestionGroup;

import java.util.List;

public class CarCheckMultiDropdown extends LinearLayout {

    /**
     * Current picks keyed by the order they were added in; keys are not reused after a removal, so
     * the map can have gaps, e.g. keys 0 and 2 after the second of three picks is removed.
     */
    private SparseArray<String> choiceList = new SparseArray<>();
    private Spinner mSpinner;
    private LinearLayout mChoiceList;
    private OnChoiceChangeListener onChoiceChangeListener;
    private Context context;
    /**
     * Next key to hand out; it only grows, so each row's RemoveListener keeps pointing at its own
     * entry even after earlier rows are removed.
     */
    private int choiceIndex = 0;

    public CarCheckMultiDropdown(Context context) {
        super(context);
        this.context = context;
        initializeViews();
    }

    public CarCheckMultiDropdown(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initializeViews();
    }

    public CarCheckMultiDropdown(Context context, AttributeSet attrs, int defStyle) {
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
            inflater.inflate(R.layout.view_multi_dropdown_car_check, this);
        }
        // Called directly so the child views are bound as soon as the constructor returns.
        onFinishInflate();
    }

    @Override
    protected void onFinishInflate() {
        if (inflated) {
            return;
        }
        inflated = true;
        super.onFinishInflate();
        mSpinner = findViewById(R.id.spinner);
        mChoiceList = findViewById(R.id.choiceList);
    }

    public void setChoices(String prompt, List<QuestionGroup.Question.QuestionElement.Configuration.Item> choiceList) {
        mSpinner.setPrompt(prompt);
        // First entry is the "make a choice" placeholder
        String[] nChoice = new String[choiceList.size() + 1];
        nChoice[0] = context.getString(R.string.make_choice);
        for (int i = 0; i < choiceList.size(); i++) {
            nChoice[i + 1] = choiceList.get(i).toString();
        }

        ArrayAdapter spinnerAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_selectable_list_item, nChoice);
        mSpinner.setAdapter(spinnerAdapter);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the placeholder; skipping it also keeps the setSelection(0) in
                // choose from being recorded as a pick.
                if (position > 0) {
                    String selectedItemText = parent.getItemAtPosition(position).toString();
                    choose(selectedItemText);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Adds each value in map order through choose, so each one gets a fresh key and its own row;
     * the keys of the passed map are not kept, and the listener fires once per value.
     */
    public void setDefaultChoices(SparseArray<String> choiceList) {
        for (int i = 0; i < choiceList.size(); i++) {
            choose(choiceList.valueAt(i));
        }
    }

    public void choose(String choice) {

        // append expects ascending keys, which holds because choiceIndex never decreases.
        this.choiceList.append(choiceIndex, choice);

        RelativeLayout rl = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.item_dropdown_car_check, this, false);
        rl.setId(View.generateViewId());
        ((TextView) rl.findViewById(R.id.text)).setText(choice);
        (rl.findViewById(R.id.remove)).setOnClickListener(new RemoveListener(choiceIndex, rl));

        mChoiceList.addView(rl);

        choiceIndex++;

        // Reset the spinner back to the placeholder entry
        mSpinner.setSelection(0);

        onChoiceChangeListener.onChoiceChange(this.choiceList);
    }

    /**
     * Removes one row from the layout and its entry from the map, using the key captured when the
     * row was created.
     */
    class RemoveListener implements OnClickListener {
        private int index;
        private RelativeLayout rl;

        RemoveListener(int index, RelativeLayout rl) {
            this.index = index;
            this.rl = rl;
        }


        @Override
        public void onClick(View v) {
            CarCheckMultiDropdown.this.mChoiceList.removeView(this.rl);
            CarCheckMultiDropdown.this.choiceList.remove(this.index);
            onChoiceChangeListener.onChoiceChange(CarCheckMultiDropdown.this.choiceList);
        }
    }


    public void setOnChoiceChangeListener(OnChoiceChangeListener onChoiceChangeListener) {
        this.onChoiceChangeListener = onChoiceChangeListener;
    }

    public interface OnChoiceChangeListener {
        void onChoiceChange(SparseArray<String> choiceList);
    }

}
